/*
 * Holds the sync application's shared constants: disk file names and markers, config and
 * preference keys, protocol command and response strings, intent action names, timeouts and
 * defaults. Most values are strings used as keys or wire tokens, so changing one changes what
 * stored config files or a peer's commands have to match.
 */
package net.galnevan.sync;

public class SyncDefs
{

	public static final int	CONSOLE_PORT = 1121;

	/**
	 * Ends in a slash, so a file name can be appended directly.
	 */
	public static final String DISK_ZENSYNC_PATH = "zensync/";
	public static final String	DISK_LOGFILE = "syncdebug.log";
    public static final String FILENAME_GALNEVAN_SYNC_PID = "zendemicsync.pid";
	/**
	 * Null here, unlike FILENAME_GALNEVAN_SYNC_PID.
	 */
	public static final String	FILENAME_GALNEVAN_PID = null;
    public static final String GALNEVAN_SYNC_CONFIG = "zendemicsync.cfg";
    public static final String SYNCOUT = ".syncout_";
    public static final String SYNCIN = ".syncin_";
    public static final String DELETE_MARKER = ".deleteme";

    public static final String APPNAME_GALNEVAN_SYNC = "zendemicsync";
	
    // config keys
    public static final String CFG_BASE_SYNC_PATH = "galnevan-sync-share-directory";									// the base path of the sync share
	/**
	 * These four keys end in a hyphen and are named as prefixes, unlike the other config keys.
	 */
	public static final String	CFG_SHARE_DIRECTORY_PREFIX = "sharedirectory-";
	public static final String CFG_GROUP_NAME_PREFIX = "groupname-";
	public static final String CFG_GROUP_PW_PREFIX = "grouppassword-";
	public static final String CFG_GROUP_MAX_STORAGE_PREFIX = "groupmaxstorage-";
	public static final String CFG_ACCEPT_NEW_FOLDERS = "acceptnewfolder";
    public static final String CFG_DEBUGGINGON = "debuggingon";
    public static final String CFG_CONSOLE_PORT = "consoleport";
    /**
     * Holds the same string as CFG_BASE_SYNC_PATH, so both names refer to the same config entry.
     */
    public static final String CFG_ROOT_SD_CARD_URI = "galnevan-sync-share-directory";
    
	public static final String	DEFAULT_SYNC_SHARE_PATH = "zensyncshare";

    // days after a delete marker before a file is physically deleted
    public static final int PHYSICAL_DELETE_AFTER_MARKER_DAYS = 2;
    
    // sync commands
    public static final String CMD_CLIENT_DIR_LIST = "clientdirlist";						// client supplies a list of synchronized directories
    public static final String RESP_SERVER_FILES = "serverfiles";							// response - the list of server files
    public static final String CMD_CLIENT_SEND_DONE = "clientdone";
    public static final String	CMD_GOODBYE = "goodbye";
    
    public static final String SYNC_OK = "OK";							// intermediate response saying all is well
    /**
     * The two variants are "OKFILE" and "OKDIR". Both begin with SYNC_OK, so a prefix test for
     * "OK" matches all three responses.
     */
    public static final String SYNC_OK_FILE = SYNC_OK + "FILE";							// intermediate response saying all is well
    public static final String SYNC_OK_DIRECTORY = SYNC_OK + "DIR";							// intermediate response saying all is well

    public static final String BASE_SYNC_PATH = "BSP";
    public static final String DONTDELETEITFILE = "dditfile";							// dont delete it file
    public static final String RELATIVEPATH = "RP";
    public static final String FILEDATE = "FD";

	/**
	 * Both timeouts are in seconds: 120 for starting the app and 30 for a register request.
	 */
	public static final int START_APP_TIMEOUT_SECONDS = 120;
	public static final int GALNEVAN_REGISTER_REQUEST_TIMEOUT_SECONDS = 30;

	// used to store shared preferences
	public static final String SYNC_PREFS_NAME = "net.galnevan.sync_preferences";

	// used for sending broadcast messages
	public static final String SYNC_BROADCAST_RECEIVER_COMPONENT_NAME = "net.galnevan.sync";
	public static final String SYNC_BROADCAST_RECEIVER_COMPONENT_CLASS = "net.galnevan.sync.SyncServerBroadcastReceiver";

	public static final String	INTENT_START_SYNC_CLIENT = "net.galnevan.sync.intent.start_sync_client";
	public static final String	INTENT_START_SYNC_SERVER = "net.galnevan.sync.intent.start_sync_server";
	public static final String	INTENT_CANCEL_SYNC_CLIENT = "net.galnevan.sync.intent.cancel_sync_client";
	
	// starts the sync console service
	public static final String INTENT_START_SYNC_CONSOLE_SERVICE = "net.galnevan.sync.intent.start_sync_console_service";

	public static final String	CACHED_ZEN_LISTEN_PORT = "cachedzenlistenport";
	public static final String	CACHED_ZEN_DISPLAYNAME = "cachedzendisplayname";
	public static final String	CACHED_ZEN_EMAILADDRESS = "cachedzenemailaddress";
	public static final String	CACHED_ZEN_UID = "cachedzenuid";
	
	
	/**
	 * Protected rather than public, so only this package and subclasses can use it.
	 */
	protected static final String	INTENT_EXTRA_SELECTED_GROUP_NAME = "iesgn";
	public static final String		TXT_SHAREDIRECTORY = "sdl";
	public static final String		TXT_SYNC_IN = "si";
	public static final String		TXT_SYNC_OUT = "so";

	/**
	 * Stored as a String, unlike the int constants, with megabytes as the unit.
	 */
	public static final String	DEFAULT_MAX_STORAGE_MEGS = "5"; // per group maximum storage, in megabytes
	public static final String	MISC_GROUP_NAME = "groupname";
	public static final String	NEXT_SYNC_TIME = "nextsynctime";
	
	/**
	 * 1440 equals 24 × 60, so the schedule value counts minutes.
	 */
	public static final String DEFAULT_SYNC_SCHEDULE_VALUE = "1440"; // every 24 hours
	public static final String USER_SETTINGS_SCHEDULELIST = "schedulelist";
	public static final String USER_SETTINGS_SYNCONZENSTARTUP = "synconzenstartup";

	public static final String INTENT_SYNC_EVENT = "net.galnevan.sync.intent.sync_event";
	public static final String INTENT_SYNC_EVENT_NOTIFICATION = "net.galnevan.sync.intent.sync_event_notification";
	public static final String INTENT_UI_BUTTONS_CLEAR_TO_SYNC = "net.galnevan.sync.intent.ui_clear_to_sync";
	public static final String INTENT_UI_BUTTONS_SET_DURING_SYNCING = "net.galnevan.sync.intent.ui_set_during_syncing";

	/**
	 * Passed to AppConnection by SyncClientRun's workers as the retry count.
	 */
	public static final int APPCONN_TRIES = 3;			// number of times to try connecting before bailing
	
	public static final String INTENT_NETWORK_STARTED = "net.galnevan.intent.network_started";
	public static final String INTENT_PEER_CONNECTED = "net.galnevan.intent.peer_connected";
	
}
