/*
 * Carries out the main console commands against the sync configuration. process first sets the
 * subpage to the main page, runs at most one handler chosen by an exact match on the command
 * string, and then calls postprocessing, which reloads the configuration and folder data for the
 * main page only if the subpage is still the main page. Handlers read form fields from the state
 * map, change the properties file at the path SyncTools gives them, and report results by setting
 * the error or message attributes on the request rather than returning a Ret. So a non-null result
 * reaches the servlet only when loading the main page data fails. Handlers that switch the subpage
 * (exit, start sync) or set a section (status log) skip that load.
 */
package net.galnevan.sync.console;

import io.utils.FileTools;
import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import net.galnevan.Platform;
import net.galnevan.sync.SyncJava;
import net.galnevan.sync.SyncTools;
import net.galnevan.sync.shareitem;
import net.galnevan.zutils;

public class MainFunctions {

	
	public static Ret process(Platform pf, HttpServletRequest request, HashMap<String,String> state, IOLogger log,
			String cmd, HashMap<String,String> outputstate, SyncTools synctools, FileTools ft) {
		// Stays null through the dispatch below, so what this method returns is postprocessing's
		// result.
		Ret rslt = null;

		// This default is set before dispatch so that handlers which only change the configuration
		// end up showing a refreshed main page; any command with no branch below, including the
		// main command, keeps it.
		outputstate.put(SyncConsoleDefs.OUTPUT_SUBPAGE, SyncConsoleDefs.SUBPAGE_MAIN);
		if(cmd.equals(SyncConsoleDefs.CMD_EXIT_CONSOLE))
			exitconsole(pf, outputstate, log);
		else
			if(cmd.equals(SyncConsoleDefs.CMD_CREATE_SHARE_DIRECTORY))
				createsharedirectory(pf, request, state, outputstate, log, synctools, ft);
			else
				if(cmd.equals(SyncConsoleDefs.CMD_UPDATE_BASEPATH))
					updatebasepath(pf, request, state, outputstate, log, synctools, ft);
				else
					if(cmd.equals(SyncConsoleDefs.CMD_DELETE_GROUP))
						deletegroup(pf, request, state, outputstate, log, synctools, ft);
					else
						if(cmd.equals(SyncConsoleDefs.CMD_CREATE_GROUP))
							creategroup(pf, request, state, outputstate, log, synctools, ft);
						else
							if(cmd.equals(SyncConsoleDefs.CMD_UPDATE_SYNCINOUT_SETTINGS))
								updatesyncinoutsettings(pf, request, state, outputstate, log, synctools, ft);
							else
								if(cmd.equals(SyncConsoleDefs.CMD_UPDATE_ACCEPT_NEW_FOLDERS))
									updateacceptnewfolders(pf, request, state, outputstate, log, synctools, ft);
								else
									if(cmd.equals(SyncConsoleDefs.CMD_UPDATE_DEBUGGING))
										updatedebugging(pf, request, state, outputstate, log, synctools, ft);
									else
										if(cmd.equals(SyncConsoleDefs.CMD_START_SYNC))
											startsync(pf, request, state, outputstate, log);
										else
											if(cmd.equals(SyncConsoleDefs.CMD_STATUS_LOG))
												statuslog(pf, request, state, outputstate, log, synctools, ft);

		if(rslt == null) {
			rslt = postprocessing(pf, request, state, outputstate, log, synctools, ft);
		}
		return rslt;
	}
	
	/**
	 * Only selects the shutdown page; the server itself is stopped by Consoleservlet after that
	 * page has been written.
	 */
	private static void exitconsole(Platform pf, HashMap<String,String> outputstate, IOLogger log) {
		log.info("Exiting console process." );
		outputstate.put(SyncConsoleDefs.OUTPUT_SUBPAGE, SyncConsoleDefs.SUBPAGE_EXIT_CONSOLE);
	}

	/**
	 * Loads the main page data only when the subpage is the main page. After statuslog has removed
	 * the subpage, or when startsync or exitconsole has changed it, nothing is loaded and null is
	 * returned.
	 */
	private static Ret postprocessing(Platform pf, HttpServletRequest request,
			HashMap<String, String> state, HashMap<String, String> outputstate,
			IOLogger log, SyncTools synctools, FileTools ft) {
		Ret rslt;
		String showpage = Utils.safetrim(outputstate.get(SyncConsoleDefs.OUTPUT_SUBPAGE));
		// load at the main page.
		if(showpage.equals(SyncConsoleDefs.SUBPAGE_MAIN)) {
			rslt = loadmainpage(pf, request, state, outputstate, log, synctools, ft);
			if(rslt != null)
				return rslt;
		}
		return null;
	}

	/**
	 * Loads the config file and sets the request attributes the main page needs: the properties,
	 * the normalized base path, the folders directly under it, the share items and the two display
	 * flags. A failure to load the config or list the folders is returned as a Ret, which makes
	 * the servlet show the error page.
	 */
	private static Ret loadmainpage(Platform pf,
			HttpServletRequest request,
			HashMap<String, String> state, HashMap<String, String> outputstate,
			IOLogger log, SyncTools synctools, FileTools ft) {
		String cfgfile = synctools.getcfgpath(pf);
		File f = new File(cfgfile);
		
		// at this point, we should have a valid config.
		Properties p = new Properties();
		Ret ret = zutils.loadproperties(log, p, f);
		if(ret != null)
			return ret;
		request.setAttribute(SyncConsoleDefs.JSP_CFG, p);

		// load the base page
		String basepath = Utils.addslash(ft.cleanfilename(Utils.safetrim(p.getProperty("galnevan-sync-share-directory"))));
		request.setAttribute(SyncConsoleDefs.JSP_BASEPATH, basepath);
		// now get all the folders under the base path.
		ArrayList<String> spath = new ArrayList<String>();
		// Listing with an empty subpath lists the base path itself; the folder names are collected
		// into spath.
		ret = ft.getsingledirlist(basepath, "", spath);
		if(ret != null)
			return ret;
		request.setAttribute(SyncConsoleDefs.JSP_BASEPATHDIRLIST, spath);
		
		// get the share items.
		ArrayList<shareitem> shareitems = new ArrayList<shareitem>();
		synctools.getshareitemlist(log, p, basepath, shareitems, null, null);
		request.setAttribute(SyncConsoleDefs.JSP_SHAREITEMLIST, shareitems);

		// The flag is parsed and written back, so the JSP always gets the value in the form
		// unboolify produces, whatever text the file holds.
		request.setAttribute(SyncConsoleDefs.JSP_DISPLAY_ACCEPT_NEW_FOLDERS, Utils.unboolify(Utils.boolify(p.getProperty("acceptnewfolder"))));
		request.setAttribute(SyncConsoleDefs.JSP_DISPLAY_DEBUGGING, Utils.unboolify(Utils.boolify(p.getProperty("debuggingon"))));

		return null;
	}

	/**
	 * Creates the new base folder if needed and then saves it to the config. If the path exists
	 * but is not a folder, or cannot be created, the error attribute is set and the config is left
	 * unchanged.
	 */
	private static void updatebasepath(Platform pf,
			HttpServletRequest request, HashMap<String, String> state,
			HashMap<String, String> outputstate, IOLogger log, SyncTools synctools, FileTools ft) {
		String newpath = Utils.addslash(ft.cleanfilename(Utils.safetrim(state.get(SyncConsoleDefs.TXT_BASEPATH))));
		log.debug("Updating basepath to: " + newpath);


		// attempt to create the path
		if(!ft.exists(newpath, "")) {
			log.debug("Creating directory: " + newpath);
			Ret ret = ft.mkdirs(log, newpath, "");
			if(ret != null) {
				request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Unable to create folder: " + newpath + " Error: " + ret.geterrmsg());
				return;
			}
			else {
				request.setAttribute(SyncConsoleDefs.OUTTOJSP_MESSAGESTRING, "Folder created: " + newpath);
			}
		}
		else {
			if(!ft.isDirectory(newpath, "")) {
				request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, newpath + " exists, but is not a folder.");
				return;
			}
		}
		
		// plug the new one in.	
		
		String cfgfile = synctools.getcfgpath(pf);
		File f = new File(cfgfile);
		
		// at this point, we should have a valid config.
		Properties p = new Properties();
		Ret ret = zutils.loadproperties(log, p, f);
		// A config that cannot be loaded ends the update without setting any message on the
		// request.
		if(ret != null)
			return;
		// The same key that loadmainpage and createsharedirectory read, so the next main page load
		// shows the new path.
		p.setProperty("galnevan-sync-share-directory", newpath);
		ret = zutils.saveproperties(log, p, f);
		if(ret != null)
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Unable to update the share folder: " + ret.geterrmsg());
	}

	
	/**
	 * Creates a folder under the configured base path. For example, base path /data/share/ and
	 * name photos produce /data/share/photos; mkdirs receives the base and the name separately.
	 */
	private static void createsharedirectory(Platform pf,
			HttpServletRequest request, HashMap<String, String> state,
			HashMap<String, String> outputstate, IOLogger log,
			SyncTools synctools, FileTools ft) {
		String cfgfile = synctools.getcfgpath(pf);
		File f = new File(cfgfile);
		
		// at this point, we should have a valid config.
		Properties p = new Properties();
		Ret ret = zutils.loadproperties(log, p, f);
		if(ret != null)
			return;
		String basepath = Utils.addslash(ft.cleanfilename(Utils.safetrim(p.getProperty("galnevan-sync-share-directory"))));

		String newdirname = Utils.safetrim(state.get(SyncConsoleDefs.TXT_CREATE_SHARE_DIRECTORY));
		String createname = basepath + newdirname;
		log.debug("Creating directory: " + createname);
		ret = ft.mkdirs(log, basepath, newdirname);
		if(ret != null) {
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Unable to create folder: " + createname + " Error: " + ret.geterrmsg());
			return;
		}
		request.setAttribute(SyncConsoleDefs.OUTTOJSP_MESSAGESTRING, "Folder created: " + createname);
	}


	/* deletegroup - the name of the group to delete comes in through the dat1 value. */
	private static void deletegroup(Platform pf,
			HttpServletRequest request, HashMap<String, String> state,
			HashMap<String, String> outputstate, IOLogger log,
			SyncTools synctools, FileTools ft) {
		// The registration refresh below runs even when the delete failed; if both fail, the
		// second error string replaces the first, since setAttribute overwrites.
		Ret ret = synctools.deletegroup(pf, log, Utils.safetrim(state.get(SyncConsoleDefs.TXT_DAT1)));
		if(ret != null)
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Unable to delete group: " + ret.geterrmsg());
		
		ret = refreshzenregistrations(log, pf, synctools, ft);
		if(ret != null)
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Make sure the Galnevan application is running. Unable to register application groups with Zendmic server: " + ret.geterrmsg());
		
	}

	private static void updatesyncinoutsettings(Platform pf,
			HttpServletRequest request, HashMap<String, String> state,
			HashMap<String, String> outputstate, IOLogger log,
			SyncTools synctools, FileTools ft) {
		// The whole state map is passed on, so SyncTools reads the sync-in and sync-out controls
		// itself.
		synctools.updatesyncinoutsettings(pf, log, state, null, null);
	}

	private static void creategroup(Platform pf,
			HttpServletRequest request,
			HashMap<String, String> state, HashMap<String, String> outputstate,
			IOLogger log, SyncTools synctools, FileTools ft) {
		String newgroupname = Utils.safetrim(state.get(SyncConsoleDefs.TXT_CREATE_GROUPNAME));
		String newgrouppw = Utils.safetrim(state.get(SyncConsoleDefs.TXT_CREATE_GROUPPW));
		// A slash has already been appended to the directory name here, so the blank check below
		// compares its length with 1 rather than 0.
		String newgroupdirname = Utils.addslash(Utils.safetrim(state.get(SyncConsoleDefs.TXT_SHAREDIRECTORY)));
		String maxstorage = Utils.safetrim(state.get(SyncConsoleDefs.TXT_CREATE_MAX_STORAGE));

		// check that name and password are valid.
		
		if(!zutils.isvalidzone(newgroupname)) {
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Group name must be a max of " + SyncConsoleDefs.MAX_GROUPNAMELENGTH + " characters, and contain only a-z, hyphen, underscore and period.");
			return;			
		}
		
		if(!zutils.isvalidzone(newgrouppw)) {
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Group password must be a max of " + SyncConsoleDefs.MAX_GROUPPWLENGTH + " characters, and contain only a-z, hyphen, underscore and period.");
			return;			
		}
		
		
		// The blank check runs only after both isvalidzone checks have passed.
		if(newgroupname.length() == 0
			|| newgrouppw.length() == 0
			|| newgroupdirname.length() == 1
			|| maxstorage.length() == 0) {
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "All fields must not be blank to create a new group.");
			return;
		}
		
		// check to see if there's already a group with that name:
		ArrayList<Boolean> rslt = new ArrayList<Boolean>();
		// rslt is an output list; its first element tells whether a group with this name already
		// exists.
		Ret ret = synctools.checkifgroupexists(pf, log, newgroupname, rslt);
		if(ret != null) {
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Unable to validate new group: " + newgroupname + ". " + ret.geterrmsg());
			return;
		}
		if(rslt.get(0)) {
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "There is already a share group with the name: " + newgroupname);
			return;
		}
			
		
		// let's get cfg loaded up, and add the group.  
		ret = synctools.addnewgrouptocfg(pf, log, newgroupname, newgrouppw, newgroupdirname, maxstorage);
		if(ret != null) {
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Unable to create new group: " + ret.geterrmsg());
		}
		
		ret = refreshzenregistrations(log, pf, synctools, ft);
		if(ret != null)
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Make sure the Galnevan application is running.Unable to register application groups with Zendmic server: " + ret.geterrmsg());
		
	}

	private static void updateacceptnewfolders(Platform pf,
			HttpServletRequest request, HashMap<String, String> state,
			HashMap<String, String> outputstate, IOLogger log,
			SyncTools synctools, FileTools ft) {
		// The form value is trimmed and parsed to a boolean, then stored in the config in
		// unboolify's form.
		boolean acceptnewfolders = Utils.boolify(Utils.safetrim(state.get(SyncConsoleDefs.TXT_ACCEPT_NEW_FOLDERS)));

		String cfgfile = synctools.getcfgpath(pf);
		File f = new File(cfgfile);
		
		// at this point, we should have a valid config.
		Properties p = new Properties();
		Ret ret = zutils.loadproperties(log, p, f);
		if(ret != null)
			return;
		p.put("acceptnewfolder", Utils.unboolify(acceptnewfolders));
		ret = zutils.saveproperties(log, p, f);
		if(ret != null)
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Unable to update the setting: " + ret.geterrmsg());
	}

	private static void updatedebugging(Platform pf,
			HttpServletRequest request, HashMap<String, String> state,
			HashMap<String, String> outputstate, IOLogger log,
			SyncTools synctools, FileTools ft) {
		// Same pattern as updateacceptnewfolders, but for the debugging key.
		boolean debugging = Utils.boolify(Utils.safetrim(state.get(SyncConsoleDefs.TXT_DEBUGGING)));
		
		String cfgfile = synctools.getcfgpath(pf);
		File f = new File(cfgfile);
		
		// at this point, we should have a valid config.
		Properties p = new Properties();
		Ret ret = zutils.loadproperties(log, p, f);
		if(ret != null)
			return;
		p.put("debuggingon", Utils.unboolify(debugging));
		ret = zutils.saveproperties(log, p, f);
		if(ret != null)
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, "Unable to update the setting: " + ret.geterrmsg());
	}
	

	/**
	 * Delegates directly to SyncTools; ft is accepted but not passed on.
	 */
	private static Ret refreshzenregistrations(IOLogger log, Platform pf, SyncTools synctools, FileTools ft) {

		return synctools.refreshzenregistrations(log, pf);
		
	}


	/**
	 * Starts the sync client on its own named thread so that the request returns at once, then
	 * shows the sync status subpage, which also skips the main page load.
	 */
	private static void startsync(Platform pf, HttpServletRequest request,
			HashMap<String, String> state, HashMap<String, String> outputstate,
			IOLogger log) {
		syncrunner rq = new syncrunner();
		Thread t = new Thread(rq);
		t.setName("startsync");
		t.start();
		outputstate.put(SyncConsoleDefs.OUTPUT_SUBPAGE, SyncConsoleDefs.SUBPAGE_SYNC_STATUS);
								
	}

	private static void statuslog(Platform pf, HttpServletRequest request,
			HashMap<String, String> state, HashMap<String, String> outputstate,
			IOLogger log, SyncTools synctools, FileTools ft) {
		// Removing the subpage and setting a section makes the servlet include only the status-log
		// fragment, and postprocessing then skips the main page load.
		outputstate.remove(SyncConsoleDefs.OUTPUT_SUBPAGE);
		outputstate.put(SyncConsoleDefs.OUTPUT_SECTION, SyncConsoleDefs.SECTION_STATUS_LOG);

		ArrayList<String> itms = new ArrayList<String>();
		String filename = synctools.getsyncstatuslogfilename(pf);
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(filename));
			// Reads until the reader reports no more buffered input; blank lines are dropped and
			// the rest are trimmed.
			while(br.ready()) {
				String line = br.readLine();
				String strimmed = line == null ? "" : line.trim();
				if(strimmed.length() > 0)
					itms.add(strimmed);
			}
			br.close();
		}
		catch(Exception e1) {
			Utils.closestream(br);
			itms.add("Unable to read from status log file: " + e1.getMessage());
		}

		request.setAttribute(SyncConsoleDefs.JSP_STATUS_LOG, itms);
	}

	/**
	 * Builds its own FileTools, SyncTools and SyncJava instead of using the servlet's shared
	 * instances.
	 */
	private static class syncrunner implements Runnable {
		public void run() {
			FileTools ft = new FileTools();
			SyncTools st = new SyncTools(ft);
			SyncJava sj = new SyncJava(st, ft);
			sj.startclient();
		}
	}
}
