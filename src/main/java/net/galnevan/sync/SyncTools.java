/*
 * Keeps the sync configuration properties file and the marker files that choose which directories
 * sync in or out. Groups are stored as numbered key sets (sharedirectory-N, groupname-N,
 * grouppassword-N, groupmaxstorage-N) starting at 1, and every loop stops at the first missing
 * sharedirectory-N, so numbering must stay contiguous; addnewgrouptocfg appends at the first gap
 * and deletegroup shifts later slots down to keep it so. Public methods load the file fresh, edit
 * and save it back, so the only shared state is the FileTools helper. Sync direction per directory
 * is recorded by marker files named .syncin_<group> and .syncout_<group>, set by
 * updatesyncinoutsettings and tested by getsyncfile. refreshzenregistrations reads the same group
 * list to register the app with a local server.
 */
package net.galnevan.sync;

import io.utils.FileTools;
import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;
import io.utils.direntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import net.galnevan.AppConnection;
import net.galnevan.Platform;
import net.galnevan.PlatformJava;
import net.galnevan.apppacket;
import net.galnevan.zutils;

public class SyncTools
  {
  /**
   * File-system helper through which every existence check, touch, delete and directory listing
   * here goes; set once by the constructor.
   */
  private FileTools m_ft;

  public SyncTools(FileTools ft) { m_ft = ft; }

  /**
   * Prefix tests apply to the whole string passed in and suffix tests to its end, so
   * "a.txt.galnevan_partial" and ".syncout_family" both return true while "a.txt" returns false.
   */
  public boolean isnonsyncablefile(String a_relativefullname) {

    // Skip if this file is a syncin syncout file
    if (a_relativefullname.startsWith(".syncin_")) return true;
    if (a_relativefullname.startsWith(".syncout_")) return true;

    if (a_relativefullname.endsWith(".galnevan_intransit")) return true;
    if (a_relativefullname.endsWith(".galnevan_partial")) return true;

    return false;
  }

  /**
   * Ensures the config file exists, then either seeds the root share directory and console port
   * through the updater when none is configured, or makes sure the configured one exists and is a
   * directory. Load or mkdirs failures end the method silently.
   */
  public void initialzenconfigsetup(Platform a_platform, IOLogger a_logger,
      Synconfigupdater a_updater) {
    File f = new File(a_updater.getsynccfgfilename());
    // Creating an empty file on first run gives the load below a file to read.
    if (!m_ft.exists("", a_updater.getsynccfgfilename())) m_ft.touch(a_logger, "", a_updater.getsynccfgfilename());

    Properties props = new Properties();
    if (zutils.loadproperties(a_logger, props, f) != null) return;

    String share_dir = Utils.safetrim(props
        .getProperty("galnevan-sync-share-directory"));
    // Both defaults go through the updater rather than into props, so the file changes only as the
    // updater writes it.
    if (share_dir.length() == 0) {
      a_updater.setconfigsetting("galnevan-sync-share-directory", a_updater
          .getdefaultsharedirectory());
      a_updater.setconfigsetting("consoleport", "" + SyncDefs.CONSOLE_PORT);
    } else {
      // Check if it is a directory
      a_logger.debug("Checking root share directory: " + share_dir);
      File share_dir_f = new File(share_dir);
      // The directory is checked with an empty relative part, so the whole path sits in the first
      // argument.
      if (!m_ft.exists(share_dir, "")) {
        a_logger.info("Creating root share directory: " + share_dir);
        // A failed mkdirs returns before the is-directory check, so that case logs nothing further
        // here.
        if (Utils.mkdirs(a_logger, share_dir_f) != null) return;
      }
      if (!m_ft.isDirectory(share_dir, ""))
        a_logger.error("root share directory " + share_dir
            + " is not a directory.");
    }

  }

  public String getcfgpath(Platform a_platform) {
    String base_storage_dir = a_platform.getbasestoragedirectory();
    // On android the base storage dir is used as is, elsewhere the zensync/
    // subdirectory is appended.
    if (!a_platform.isandroid()) base_storage_dir = base_storage_dir
        + "zensync/";
    // With a base storage directory of "/home/u/" off Android this yields
    // "/home/u/zensync/zendemicsync.cfg"; the base is concatenated directly, so it must end with a
    // separator.
    return base_storage_dir + "zendemicsync.cfg";
  }
	/**
	 * Same directory rule as getcfgpath, e.g. "/home/u/zensync/zendemicsyncstatus.log" for base
	 * "/home/u/".
	 */
	public String getsyncstatuslogfilename(Platform a_platform) {
    String base_storage_dir = a_platform.getbasestoragedirectory();
    // On android the base storage dir is used as is, elsewhere the zensync/
    // subdirectory is appended.
    if (!a_platform.isandroid()) base_storage_dir = base_storage_dir
        + "zensync/";
    return base_storage_dir + "zendemicsyncstatus.log";
  }

  /**
   * Appends the message to the status log and broadcasts it to the user interface.
   */
  public void writetostatuslog(Platform a_platform, String a_logstr) {
    String statuslogfilename = getsyncstatuslogfilename(a_platform);

    try {
			// A fresh logger is opened and closed per message, keeping two days of rolled logs;
			// any exception is swallowed so the broadcast below still happens.
			IOLogger status_logger = new IOLogger(statuslogfilename, IOLogger.DEBUG, "zsync");
			status_logger.setkeeprolledlogdays(2);
			status_logger.logmsg(a_logstr);
			status_logger.close();
    } catch(Exception e) {
    }
    // Sent whether or not the log write succeeded.
    a_platform.sendusermessage("net.galnevan.sync.intent.sync_event", a_logstr);
  }
  public void writetonotification(Platform a_platform, String a_notstr) {
    // A separate action name lets listeners tell notifications apart from ordinary status events.
    a_platform.sendusermessage("net.galnevan.sync.intent.sync_event_notification", a_notstr);
  }
  /**
   * Prints cleanfilename results for sample paths mixing backslashes, "..", "...", names ending in
   * ".." and trailing slashes, for checking by eye; nothing is asserted.
   */
  public static void main(String[] args) {

    FileTools ft = new FileTools();
    System.out.println(ft.cleanfilename("\\a\\b\\c\\..\\d\\e"));
    System.out.println(ft.cleanfilename("/a/b/c/../d/e"));
    System.out.println(ft.cleanfilename("/a/../e"));
    System.out.println(ft.cleanfilename("/a/b/..e/f/"));
    System.out.println(ft.cleanfilename("/a/.../c/../d/e"));
    System.out.println(ft.cleanfilename("../a/b/c/../d/e"));
    System.out.println(ft.cleanfilename("/a/b/c/../d/e.."));
    System.out.println(ft.cleanfilename("/a/b/c/../d/e/.."));
    System.out.println(ft.cleanfilename("/a/b/c/../d/e/../../../f../"));

  }

  /**
   * Appends exactly two entries, the executable then its parameters, without clearing the list, so
   * callers reading get(0) and get(1) must pass an empty list. On Android the executable is an
   * intent action and the parameters name a package and receiver class; elsewhere parameters stay
   * empty.
   */
  public void getexecuteinfo(Platform a_platform,
      ArrayList<String> a_execute_info) {

    String executable = "";
    String parameters = "";
    if (a_platform.isandroid()) {
      executable = "net.galnevan.sync.intent.start_sync_server";
      parameters = "net.galnevan.sync net.galnevan.sync.SyncServerBroadcastReceiver";
    } else {
      executable = a_platform.getjavabinary()
          + " -cp "
          + a_platform.getbasestoragedirectory() + "zensync/"
          + "zendemicsyncjava.jar"
          + System.getProperty("path.separator")
          + a_platform.getbasestoragedirectory() + "zensync/"
          + "lib/jetty926.jar"
          + System.getProperty("path.separator")
          + a_platform.getbasestoragedirectory() + "zensync/"
          + "lib/bcprov-jdk15on-current.jar"
          + " net.galnevan.sync.SyncJava ";
    }

    a_execute_info.add(executable);
    a_execute_info.add(parameters);

  }

  /**
   * Returns null on success or the first failing Ret. Sends one unregister request, then one
   * register request per configured group, each waiting for its matching reply before the next is
   * sent; any failure aborts the remaining groups.
   */
  public Ret refreshzenregistrations(IOLogger a_logger, Platform a_platform) {
    // Grab the appropriate information from the config file:
    // galnevan-sync-share-directory/
    // groupname-1
    // grouppassword-1
    // groupmaxstorage-1

    String cfg_filename = getcfgpath(a_platform);
    File f = new File(cfg_filename);
    Properties props = new Properties();
    Ret ret = zutils.loadproperties(a_logger, props, f);
    if (ret != null) return ret;

    // The default listen port is used when no port is cached.
    int listenport = Utils.val(props.getProperty("cachedzenlistenport"), PlatformJava.DEFAULT_LISTEN_PORT);
    String uid = Utils.safetrim(props.getProperty("cachedzenuid"));

    // Connect to the local zen server, drop all registrations of this app and
    // register it again for every configured group.

    a_logger.debug("refreshing registrations, connecting to zen server on port "
        + listenport);
    AppConnection app = new AppConnection(a_logger, listenport, uid, "zeninfo",
        "n/a", "", 1);
    ret = app.connect(false);
    // The try opens before the connect result is checked, so shutdown in the finally block runs
    // even when connect failed.
    try {
      if (ret != null) return ret;
      // Unregister all app groups
      apppacket p = new apppacket(a_logger, null);
      // A random request id lets findpacket pick out the reply to this request.
      long packet_id = zutils.randomrequestid();
      p.function = "unregisterallappgroup";
      p.add("ari", packet_id);
      p.add("an", "zendemicsync");
      a_logger.debug("Sending unregister request for: " + "zendemicsync");
      ret = app.sendpacket(p);
      if (ret != null) return ret;
      a_logger.debug("waiting for unregister response from zen server");
      ArrayList<apppacket> packets = new ArrayList<apppacket>();
      // Waits up to the register request timeout for the reply carrying this request id; the first
      // match must be the expected response.
      ret = app.findpacket(packet_id, packets, SyncDefs.GALNEVAN_REGISTER_REQUEST_TIMEOUT_SECONDS);
      if (ret != null) return ret;
      ret = packets.get(0).expectfunction("unregisterallappgroupresponse");
      if (ret != null) return ret;

      ArrayList<String> execute_info = new ArrayList<String>();
      getexecuteinfo(a_platform, execute_info);
      // Relies on getexecuteinfo adding the executable first and the parameters second.
      String executable = execute_info.get(0);
      String parameters = execute_info.get(1);

      // Register all app groups
      for (int x = 0;; x++) {
        String share_directory_key = "sharedirectory-" + (x + 1);
        String groupname_key = "groupname-" + (x + 1);

        String share_directory = props.getProperty(share_directory_key);
        if (share_directory == null) break;
        String share_groupname = props.getProperty(groupname_key);
        if (share_groupname != null) {
          p = new apppacket(a_logger, null);
          packet_id = zutils.randomrequestid();
          p.function = "registerapp";
          p.add("ari", packet_id);
          p.add("an", "zendemicsync");
          p.add("gn", share_groupname);
          p.add("ae", executable);
          // getexecuteinfo never yields null, so "ap" is always sent, as an empty string off
          // Android.
          if (parameters != null) p.add("ap", parameters);
          a_logger.debug("Sending registration request for: " + share_groupname
              + " " + executable);
          ret = app.sendpacket(p);
          if (ret != null) return ret;
          a_logger.debug("waiting for register response from zen server");
          // Cleared so that get(0) below is the reply to this registration and not an earlier
          // response.
          packets.clear();
          ret = app.findpacket(packet_id, packets, SyncDefs.GALNEVAN_REGISTER_REQUEST_TIMEOUT_SECONDS);
          if (ret != null) return ret;
          ret = packets.get(0).expectfunction("registerappresponse");
          if (ret != null) return ret;
        } else {
          a_logger
              .error("Unable to find groupname to share with for share directory: "
                  + share_directory + " (number " + (x + 1) + ")");
        }
      }
    } finally {
      a_logger.debug("Disconnecting from local galnevan server.");
      app.shutdown();
    }
    return null;
  }

  /**
   * Reports through a_exists, which ends up holding a single Boolean; the returned Ret is non-null
   * only when the config fails to load, and then a_exists is left untouched.
   */
  public Ret checkifgroupexists(Platform a_platform, IOLogger a_logger,
      String a_groupname, ArrayList<Boolean> a_exists) {
    String cfg_filename = getcfgpath(a_platform);
    File f = new File(cfg_filename);
    Properties props = new Properties();
    Ret ret = zutils.loadproperties(a_logger, props, f);
    if (ret != null) return ret;

    // The argument is trimmed but stored names are not, and the comparison ignores case, so "
    // Family" matches a stored "family". a_groupname must be non-null.
    a_groupname = a_groupname.trim();
    a_exists.clear();
    for (int x = 0;; x++) {
      String share_directory_key = "sharedirectory-" + (x + 1);
      String groupname_key = "groupname-" + (x + 1);

      String share_directory = props.getProperty(share_directory_key);
      if (share_directory == null) break;
      String groupname = props.getProperty(groupname_key);
      if (groupname != null) {
        if (groupname.equalsIgnoreCase(a_groupname)) {
          a_exists.add(true);
          return null;
        }
      } else {
        a_logger
            .error("Unable to find groupname to share with for share directory: "
                + share_directory + " (number " + (x + 1) + ")");
      }
    }
    a_exists.add(false);
    return null;
  }

  /**
   * Validates the name, then writes the group into the first free slot: with slots 1 and 2 in use
   * it becomes slot 3. No duplicate check is made, so adding an existing name creates a second
   * slot.
   */
  public Ret addnewgrouptocfg(Platform a_platform, IOLogger a_logger,
      String a_groupname, String a_password, String a_directory,
      String a_maxstorage) {

    a_logger.debug("Adding group: " + a_groupname
        + " for directory: " + a_directory + " max storage: " + a_maxstorage);

    // Validation sees the untrimmed name, while the trimmed one is what gets stored.
    if (!zutils.isvalidgroup(a_groupname))
      return Ret.r(a_logger, "Group name is not valid: " + a_groupname);

    String cfg_filename = getcfgpath(a_platform);
    File f = new File(cfg_filename);
    Properties props = new Properties();
    Ret ret = zutils.loadproperties(a_logger, props, f);
    if (ret != null) return ret;

    a_groupname = a_groupname.trim();
    for (int x = 0;; x++) {
      String share_directory_key = "sharedirectory-" + (x + 1);
      String groupname_key = "groupname-" + (x + 1);
      String grouppassword_key = "grouppassword-" + (x + 1);
      String groupmaxstorage_key = "groupmaxstorage-" + (x + 1);

      String share_directory = props.getProperty(share_directory_key);
      if (share_directory == null) {
        // group doesn't exist, we'll add it here
        props.setProperty(share_directory_key, a_directory);
        props.setProperty(groupname_key, a_groupname);
        props.setProperty(grouppassword_key, a_password);
        props.setProperty(groupmaxstorage_key, a_maxstorage);
        break;
      }
    }

    // The save result is returned as is, null meaning success.
    ret = zutils.saveproperties(a_logger, props, f);

    return ret;
  }

  /**
   * Adds one shareitem per configured group, optionally only groups whose name equals
   * a_filter_group exactly (case-sensitive). When filtering, a_filter_dir is reset to that group's
   * share directory, so it may be null only when a_filter_group is null.
   */
  public void getshareitemlist(IOLogger a_logger, Properties a_props,
      String a_root_share, ArrayList<shareitem> a_list, String a_filter_group,
      ArrayList<String> a_filter_dir) {

    for (int x = 0;; x++) {
      String share_directory_key = "sharedirectory-" + (x + 1);
      String groupname_key = "groupname-" + (x + 1);
      String grouppassword_key = "grouppassword-" + (x + 1);
      String groupmaxstorage_key = "groupmaxstorage-" + (x + 1);

      String share_directory = a_props.getProperty(share_directory_key);
      if (share_directory == null) break; // no more groups listed

      String groupname = a_props.getProperty(groupname_key);
      if (groupname != null) {
        // Skips the slot unless no filter is set or the name matches exactly.
        if (!(a_filter_group == null || a_filter_group.equals(groupname))) continue; // not the group we're looking for
        if (a_filter_group != null) {
          // since we're looking for a particular group, create a filter for a particular share_directory of that group
          a_filter_dir.clear();
          a_filter_dir.add(share_directory);
        }

        String grouppassword = Utils.safetrim(a_props
            .getProperty(grouppassword_key));
        String groupmaxstorage = Utils.safetrim(a_props
            .getProperty(groupmaxstorage_key));

        shareitem item = new shareitem();
        item.sharedirectory = share_directory;
        item.groupname = groupname;
        item.grouppw = grouppassword;
        item.groupmaxstorage = groupmaxstorage;
        item.direntrylist = new ArrayList<direntry>();

        Ret recurseret = m_ft.getlistofdirs(a_logger, groupname, a_root_share,
            share_directory, item.direntrylist, true);
        // A group whose directory listing fails is dropped from the result without logging here.
        if (recurseret != null) continue;

        a_list.add(item);

      } else {
        a_logger
            .error("Unable to find groupname to share with for share directory: "
                + share_directory + " (number " + (x + 1) + ")");
      }

    }

  }

  /**
   * Finds the first slot whose groupname equals a_groupname exactly, then copies each following
   * slot down one place and removes the last. For slots 1 to 3 and deleting slot 2, slot 2 takes
   * slot 3's values, slot 3 is removed, and the loop ends at the missing slot 4. An unknown name
   * saves the file unchanged.
   */
  public Ret deletegroup(Platform a_platform, IOLogger a_logger,
      String a_groupname) {

    a_logger.debug("Deleting groupname: " + a_groupname);

    String cfg_filename = getcfgpath(a_platform);
    File f = new File(cfg_filename);
    Properties props = new Properties();
    Ret ret = zutils.loadproperties(a_logger, props, f);
    if (ret != null) return ret;

    int start_group_index = 0;
    for (int x = 0;; x++) {
      String share_directory_key = "sharedirectory-" + (x + 1);
      String groupname_key = "groupname-" + (x + 1);
      String grouppassword_key = "grouppassword-" + (x + 1);
      String groupmaxstorage_key = "groupmaxstorage-" + (x + 1);

      String share_directory = props.getProperty(share_directory_key);
      if (share_directory == null) break; // no more groups listed

      // Each slot reached before a match must have a groupname, since the lookup result is
      // dereferenced directly.
      if (start_group_index == 0
          && props.getProperty(groupname_key).equals(a_groupname))
        start_group_index = x + 1;
      if (start_group_index != 0) {
        String next_share_directory_key = "sharedirectory-" + (x + 2);
        String next_groupname_key = "groupname-" + (x + 2);
        String next_grouppassword_key = "grouppassword-"
            + (x + 2);
        String next_groupmaxstorage_key = "groupmaxstorage-"
            + (x + 2);

        String next_share_directory = props
            .getProperty(next_share_directory_key);
        String next_groupname = props.getProperty(next_groupname_key);
        String next_grouppassword = Utils.safetrim(props
            .getProperty(next_grouppassword_key));
        String next_groupmaxstorage = Utils.safetrim(props
            .getProperty(next_groupmaxstorage_key));

        // The last slot has no successor, so it is removed; the next pass finds no sharedirectory
        // and ends the loop.
        if (next_share_directory == null) {
          // Remove the last entry
          props.remove(share_directory_key);
          props.remove(groupname_key);
          props.remove(grouppassword_key);
          props.remove(groupmaxstorage_key);
          continue;
        }

        props.setProperty(share_directory_key, next_share_directory);
        props.setProperty(groupname_key, next_groupname);
        props.setProperty(grouppassword_key, next_grouppassword);
        props.setProperty(groupmaxstorage_key, next_groupmaxstorage);

      }

    }

    ret = zutils.saveproperties(a_logger, props, f);

    return ret;
  }

  /**
   * Applies form-style parameters: "si-<group>-<relpath>" and "so-<group>-<relpath>", with both
   * parts HTML-escaped, set or clear the sync-in and sync-out markers of each listed directory,
   * and "sdl-<group>" can move a group's share directory. Load failure returns silently, and the
   * save result is not reported.
   */
  public void updatesyncinoutsettings(Platform a_platform, IOLogger a_logger,
      HashMap<String, String> a_params, String a_filter_group,
      String a_filter_directory) {

    a_logger.debug("Updating sync in out settings.");

    // Grab the appropriate information from the config file:
    // galnevan-sync-share-directory/
    // groupname-1
    // grouppassword-1
    // groupmaxstorage-1

    String cfg_filename = getcfgpath(a_platform);
    File f = new File(cfg_filename);
    Properties props = new Properties();
    Ret ret = zutils.loadproperties(a_logger, props, f);
    if (ret != null) return;

    String root_sharestr = Utils.safetrim(props
        .getProperty("galnevan-sync-share-directory"));
    // Cleaned and given a trailing slash so directory paths can be appended directly.
    String root_share = Utils.addslash(m_ft.cleanfilename(root_sharestr));

    ArrayList<shareitem> list = new ArrayList<shareitem>();
    // The list is built unfiltered; group and directory filters are applied below and ignore case.
    getshareitemlist(a_logger, props, root_share, list, null, null);

    for (shareitem si : list) {
      String groupname = si.groupname;
      if (a_filter_group != null) // we're only interested in files for the
                                  // filtered group
        if (!a_filter_group.equalsIgnoreCase(groupname)) continue;
      for (direntry de : si.direntrylist) {
        if (a_filter_directory != null) // we're only interested in files for
                                        // the filtered directory
          if (!a_filter_directory.equalsIgnoreCase(de.relativepath)) continue;

        boolean setsyncinfile = Utils.boolify(a_params.get("si-"
            + Utils.htmlescape(groupname) + "-"
            + Utils.htmlescape(de.relativepath)));
        boolean setsyncoutfile = Utils.boolify(a_params.get("so-"
            + Utils.htmlescape(groupname) + "-"
            + Utils.htmlescape(de.relativepath)));
        // Both markers are written for every directory visited, so a directory whose parameter
        // boolify treats as false has that marker removed.
        setsyncfile(a_logger, root_share, groupname, setsyncinfile, de, ".syncin_");
        setsyncfile(a_logger, root_share, groupname, setsyncoutfile, de, ".syncout_");
      }
    }

    a_logger.debug("Updating group folder selections.");
    for (int x = 0;; x++) {
      String share_directory_key = "sharedirectory-" + (x + 1);
      String groupname_key = "groupname-" + (x + 1);

      String share_directory = props.getProperty(share_directory_key);
      if (share_directory == null) break;
      String groupname = Utils.safetrim(props.getProperty(groupname_key));
      // Now the user may have changed that folder (if applicable)
      String newshareDirectory = Utils.safetrim(a_params.get("sdl-"
          + Utils.htmlescape(groupname)));
      if (newshareDirectory.length() > 0) {
        // A new share directory is accepted only if it already exists as a directory under the
        // root share and is stored as a cleaned relative path; otherwise it is silently ignored.
        if (m_ft.isDirectory(root_share, newshareDirectory))
          props.setProperty(share_directory_key, m_ft
              .cleanrelativepath(newshareDirectory));
      }
    }

    ret = zutils.saveproperties(a_logger, props, f);

    return;
  }

  /**
   * Returns true only if the marker file exists; a config load failure also yields false. No
   * separator is inserted, so a_relativepath "photos/" with group "family" and a_syncin true
   * checks "photos/.syncin_family" under the root share.
   */
  public boolean getsyncfile(Platform a_platform, IOLogger a_logger,
      String a_groupname, String a_relativepath, boolean a_syncin) {
    // Grab the appropriate information from the config file:
    String cfg_filename = getcfgpath(a_platform);
    File f = new File(cfg_filename);
    Properties props = new Properties();
    Ret ret = zutils.loadproperties(a_logger, props, f);
    if (ret != null) return false;

    String root_sharestr = Utils.safetrim(props
        .getProperty("galnevan-sync-share-directory"));
    String root_share = Utils.addslash(m_ft.cleanfilename(root_sharestr));

    String syncfromto = ".syncout_";
    if (a_syncin) syncfromto = ".syncin_";
    String sync_relativefilename = a_relativepath + syncfromto + a_groupname;

    if (m_ft.exists(root_share, sync_relativefilename)) {
      return true;
    }

    return false;
  }

  /**
   * Creates the marker with touch using root share plus relative marker name, or deletes it by
   * root, directory and short name; the full syncfilename only feeds the log messages.
   */
  private void setsyncfile(IOLogger a_logger, String a_rootshare,
      String a_groupname, boolean a_value, direntry a_de, String a_sync_ext) {
    String sync_filename_dir = Utils.addslash(a_rootshare + a_de.relativepath);
    String syncfilename = sync_filename_dir + a_sync_ext + a_groupname;
    String sync_relativefilename = a_de.relativepath + a_sync_ext + a_groupname;
    String short_filename = a_sync_ext + a_groupname;

    if (a_value) {
      a_logger.debug("touching: " + syncfilename);
      m_ft.touch(a_logger, a_rootshare, sync_relativefilename);
    } else {
      a_logger.debug("removing: " + syncfilename);
      m_ft.delete(a_rootshare, a_de.relativepath, short_filename);
    }

  }

  /**
   * Fills a_out from the first slot whose groupname equals a_groupname exactly, keyed by the
   * unnumbered prefixes such as "groupname-". If the slots run out first, a_out stays empty and an
   * error Ret is returned.
   */
  public Ret findshareinfobygroupname(IOLogger a_logger, Properties a_props,
      String a_groupname, HashMap<String, String> a_out) {
    a_out.clear();
    for (int x = 0;; x++) {
      String share_directory_key = "sharedirectory-" + (x + 1);
      String groupname_key = "groupname-" + (x + 1);
      String grouppassword_key = "grouppassword-" + (x + 1);
      String groupmaxstorage_key = "groupmaxstorage-" + (x + 1);

      String share_directory = a_props.getProperty(share_directory_key);
      if (share_directory == null) return Ret
          .r(a_logger, "Groupname not found in config file: " + a_groupname);

      String groupname = a_props.getProperty(groupname_key);
      if (groupname == null) continue;
      if (!groupname.equals(a_groupname)) continue;

      a_out.put("sharedirectory-", a_props
          .getProperty(share_directory_key));
      a_out.put("groupname-", a_props.getProperty(groupname_key));
      a_out.put("grouppassword-", a_props
          .getProperty(grouppassword_key));
      a_out.put("groupmaxstorage-", a_props
          .getProperty(groupmaxstorage_key));

      break;
    }

    return null;
  }

}
