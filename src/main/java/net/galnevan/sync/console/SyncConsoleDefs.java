package net.galnevan.sync.console;

/* All shared definitions for the console.jsp file.  */

public class SyncConsoleDefs {

	// these go into the cfg file.
	public static final String TXT_LOGFILE = "logfile";
	public static final String TXT_LOGLEVEL = "loglevel";

	
	// URL of the console.
	public static final String URL = "/zendemicsync/console.jsp";

	// output variables:
	public static final String OUTTOJSP_ERRORSTRING = "erst";
	public static final String OUTTOJSP_MESSAGESTRING = "msst";
	public static final String OUTPUT_SUBPAGE = "osp";
	public static final String OUTPUT_SECTION = "os";

	// the jsp's.
	public static final String JSP_ERROR = "errorpage.jsp";
	public static final String JSP_BASEPAGE = "basepage.jsp";
	public static final String JSP_NONE = "pnone";
	
	// sub pages
	public static final String SUBPAGE_MAIN = "console_main.jsp";
	public static final String SUBPAGE_SYNC_STATUS = "console_sync_status.jsp";
	public static final String SUBPAGE_EXIT_CONSOLE = "console_shutdown.jsp";

	//sub sections
	public static final String SECTION_STATUS_LOG = "console_status_log.jsp";
	
	// sent in, the statestring from the last state.
	public static final String INFROMJSP_STATESTR = "statestringin";
	// sent out to the JSP, the true state string for the JSP to use in a form.
	public static final String OUTTOJSP_STATESTR = "statestringout";
	// the state variable, for things referenced in the tag library.
	public static final String OUTTOJSP_STATE = "state";

	// passed in via documents where javascript is on.  They are changed by javascript.
	// this is the button command to be done
	public static final String TXT_CMD = "cmd";
	// last clicked edit control name.  Mostly used with the table delete buttons, but lots of ways to use it.
	public static final String TXT_DAT1 = "dat1";
	public static final String TXT_DAT2 = "dat2";
	
	

	public static final String TXT_DEFAULT_ENCODING = "ISO-8859-1";

	// sent in, the command from the last state.
	public static final String INFROMJSP_CMD = "cmd";
	// data 1
	public static final String INFROMJSP_DAT1 = "dat1";
	// data 2
	public static final String INFROMJSP_DAT2 = "dat2";
	

	// CMD commands
	public static final String CMD_MAIN = "main";
	public static final String CMD_UPDATE_BASEPATH = "cubp";
	public static final String CMD_CREATE_SHARE_DIRECTORY = "ccsd";
	public static final String CMD_DELETE_GROUP = "delgrp";
	public static final String CMD_CREATE_GROUP = "cgrp";
	public static final String CMD_UPDATE_SYNCINOUT_SETTINGS = "cusios";
	public static final String CMD_UPDATE_ACCEPT_NEW_FOLDERS = "cuanf";
	public static final String CMD_UPDATE_DEBUGGING = "ud";
	public static final String CMD_START_SYNC = "ss";
	public static final String CMD_STATUS_LOG = "sl";
	public static final String CMD_EXIT_CONSOLE = "exc";

	public static final String JSP_CFG = "jcfg";
	public static final String JSP_DISPLAY_ACCEPT_NEW_FOLDERS = "anf";
	public static final String JSP_DISPLAY_DEBUGGING = "ddb";
	public static final String JSP_SHAREITEMLIST = "sil";
	public static final String JSP_BASEPATH = "bp";
	public static final String JSP_BASEPATHDIRLIST = "bpdl";

	// these are just the controls names.
	// controls
	public static final String TXT_BASEPATH = "tbp";
	public static final String TXT_SHAREDIRECTORY = "sdl";
	public static final String TXT_SYNC_IN = "si";
	public static final String TXT_SYNC_OUT = "so";
	public static final String TXT_CREATE_SHARE_DIRECTORY = "tcsd";
	public static final String TXT_CREATE_GROUPNAME = "tcgrname";
	public static final String TXT_CREATE_GROUPPW = "tcgrpw";
	public static final String TXT_CREATE_MAX_STORAGE = "tcgrpms";
	public static final String TXT_ACCEPT_NEW_FOLDERS = "tanf";
	public static final String TXT_DEBUGGING = "dbg";
	

	public static final String JSP_STATUS_LOG = "jsl";
	
	public static final int MAX_GROUPNAMELENGTH = 60;
	public static final int MAX_GROUPPWLENGTH = 60;

}
