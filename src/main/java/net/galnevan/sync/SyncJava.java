/*
 * Runs a directory synchronizer in one of four modes chosen from the command-line parameters: a
 * local console web server, a schedule mode that starts the same server, a client that syncs each
 * configured share with its group, or a server that answers a start-app request and runs the
 * server side of the sync protocol. Every mode builds FileTools and SyncTools, hands them to a
 * SyncJava instance, and calls init() first. init() fills the shared fields (log, cfg, platform,
 * port, uid, share path, execute info) that the later steps read. Group settings are numbered keys
 * starting at 1, and a scan stops at the first missing number.
 */
package net.galnevan.sync;

import io.utils.FileTools;
import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.awt.Desktop;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Properties;

import net.galnevan.AppConnection;
import net.galnevan.Platform;
import net.galnevan.PlatformJava;
import net.galnevan.node;
import net.galnevan.sync.console.Consoleservlet;
import net.galnevan.zutils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Holds the state that init() fills, and one method per mode; the console web app reads its
 * logger, tools and server through static fields on Consoleservlet.
 */
public class SyncJava {

	/**
	 * Stays null until init() creates the logger, so no logging is possible before init() runs.
	 */
	private IOLogger log = null;
	/**
	 * Loaded by init(), then replaced by the console runner's own reload of the same file.
	 */
	private Properties cfg;
	private int zenlistenport;
	private String zenuid;
	private String basepath;
	/**
	 * This and executeparams are entries 0 and 1 of the list filled by SyncTools.getexecuteinfo.
	 */
	private String execute;
	private String executeparams;
	private PlatformJava platform;
	private SyncTools m_synctools;
	private FileTools m_filetools;

	public SyncJava(SyncTools synctools, FileTools filetools) {
		m_synctools = synctools;
		m_filetools = filetools;
	}
	
	public static void main(String[] cmdlineparams) {
		// Stored statically so paramlength(), hasparam() and init()'s "-stdout" check all see
		// these arguments.
		Platform.cmdlineparams = cmdlineparams;
		Ret ret;
		// Modes are tried in order: with no arguments it prints usage; exactly two arguments with
		// "console" or "schedule" starts the web server; one argument starts the client; two to
		// six print the server usage; seven or more start the server. For example, "dir console"
		// runs the console, and "dir" alone runs the client.
		if (Platform.paramlength() < 1) {
			System.out
					.println("You must pass the directory name of the Galnevan Sync install as the first parameter.");
			System.out.println("You can also add \"console\" to run the console.");
			System.exit(1);
		}
		
		// run console
		if (Platform.paramlength()==2 && Platform.hasparam("console")) {
			FileTools ft = new FileTools();
			SyncTools st = new SyncTools(ft);
			SyncJava app = new SyncJava(st, ft);
			app.runconsolethread();
			// Reached only after the server loop ends or setup fails, and the process then exits
			// with status 1.
			System.exit(1);
		}
		// run schedule menus
		if (Platform.paramlength()==2 && Platform.hasparam("schedule")) {
			FileTools ft = new FileTools();
			SyncTools st = new SyncTools(ft);
			SyncJava app = new SyncJava(st, ft);
			app.runschedulethread();
			System.exit(1);
		}
		// run client
		if (Platform.paramlength() < 2) {
			FileTools ft = new FileTools();
			SyncTools st = new SyncTools(ft);
			SyncJava app = new SyncJava(st, ft);
			ret = app.startclient();
			if (ret!=null) System.out.println("Error: "+ret.geterrmsg());
			System.exit(0);
		}
		// run server -- callback from galnevan server as part of start app
		if (Platform.paramlength() < 7) {
			System.out.println("In server mode you must pass:");
			System.out.println("the directory name of the Galnevan Sync install");
			System.out.println("the groupname to sync");
			System.out.println("the routeback");
			System.out.println("the request_id to respond to");
			System.out.println("the display name of the sending node");
			System.out.println("the email of the sending node");
			System.out.println("the zenuid of the sending node");
			System.exit(1);
		}

		// Index 0 is the install directory, which is not read here; positions 1 to 6 follow the
		// order printed in the usage text.
		String groupname = Utils.safetrim(cmdlineparams[1]);
		String routeback = Utils.safetrim(cmdlineparams[2]);
		String request_id = Utils.safetrim(cmdlineparams[3]);
		String nodename = Utils.safetrim(cmdlineparams[4]);
		String nodeemail = Utils.safetrim(cmdlineparams[5]);
		String nodezenuid = Utils.safetrim(cmdlineparams[6]);

		FileTools ft = new FileTools();
		SyncTools st = new SyncTools(ft);
		SyncJava app = new SyncJava(st, ft);
		try {
			ret = app.startserver(groupname, routeback, request_id, nodename, nodeemail, nodezenuid);
			if (ret!=null) System.out.println("Error: "+ret.geterrmsg());
		} catch(Throwable t) {
			System.out.println("FATAL ERROR. Somebody didn't catch something. stack trace: "
					+ Utils.getstacktrace(t));
		}
		System.exit(0);
	}

	/**
	 * start server instance in galnevan sync side to participate as slave
	 * server to the galnevan sync instance calling out to groupname
	 */
	private Ret startserver(String groupname, String routeback, String request_id, String nodename, String nodeemail, String nodezenuid) {
		Ret ret;
		ret = init();
		if (ret!=null) return ret;
		
		log.info("Starting galnevan sync server instance.");
		// check request id
		long request_id_long = Utils.lval(request_id,-1L);
		// Because -1 is the parse default, both a non-numeric id and a literal "-1" are rejected
		// here.
		if (request_id_long==-1L) return Ret.r(log, "Can't respond to start app request because of invalid request_id: " + request_id);
		
		log.debug("Connecting to local galnevan server.");
		AppConnection app_conn = new AppConnection(log, zenlistenport, zenuid,
				"zendemicsync", execute, executeparams, SyncDefs.APPCONN_TRIES);
		app_conn.setgroupname(groupname);
		ret = app_conn.connect(false);
		// This failure returns before the try block, so shutdown() is not called on a connection
		// that never opened.
		if (ret != null) return ret;

		// the connection is shut down in the finally block
		try {
			// build node object
			node thisnode = new node(log, nodename, nodeemail, nodezenuid, zutils.NODE_TIMEOUT_SECONDS);
			thisnode.setrouteandapphop(routeback);

			// read in groupname list from config file
			String grouppw = null;  // this gets set if we find groupname in list of groups
			// The names are compared case-insensitively and the first match wins; with
			// groupname-1=Work and groupname-2=Home, a request for "home" stops at i=2 and reads
			// grouppassword-2.
			for (int i=1;;i++) {
				String keyn="groupname-"+i;
				String keyp="grouppassword-"+i;
				log.debug("Looking for groupname to find grouppw: "+keyn+"/"+keyp);
				String checkagainst = cfg.getProperty(keyn);
				if (checkagainst==null) {
					log.debug("At end of list, no key found.");
					break; // end of list
				}
				if (checkagainst.toLowerCase().equals(groupname.toLowerCase())) {
					// found a match
  				grouppw = Utils.safetrim(cfg.getProperty(keyp));
  				log.debug("Found a match for "+checkagainst);
  				break;
				}
			} // end looking for groupname
			
			if (grouppw==null) {
				// The requester gets a startapperr reply instead of silence; the finally block
				// still logs completion and shuts down the connection.
				return zutils.serverreturnstartresponse(log, app_conn, thisnode, groupname, request_id_long, "startapperr", "Can't find group configuration for group name: "+groupname, null);
			}

			// send start_app_ok
			log.debug("Sending start_app_ok response with full route to client app.");
			// startappok has to reach the caller before the protocol starts, and a failed send
			// skips the sync run.
			ret = zutils.serverreturnstartresponse(log, app_conn, thisnode, groupname, request_id_long, "startappok", null, null);
			if (ret!=null) return ret;
			
			log.info("Synchronize with group: " + groupname+" with "+nodename+" starting.");
			m_synctools.writetostatuslog(platform, "Synchronizing group: " + groupname+" with "+nodename);
			
			// run the sync protocol as a server
			log.debug("password going in to server syncrun: [hidden]");
			// In server mode the share argument is an empty string, whereas the client passes its
			// configured share directory.
			SyncRun syncrun = new SyncRun(platform, log, cfg, app_conn, groupname, grouppw, basepath, "", m_synctools, m_filetools);
			log.info("Server-about to start server side protcol.");
			ret = syncrun.goserver(thisnode);
			if (ret!=null) return ret;
		} catch (Throwable t) {
			log
					.error("FATAL ERROR. Somebody didn't catch something. stack trace: "
							+ Utils.getstacktrace(t));
		} finally {
			// Runs on every exit once the connection is open, including the early startapperr
			// return, so the status log always gets a completion line.
			m_synctools.writetostatuslog(platform, "Completed synchronizing group: " + groupname+" with "+nodename);
			log.debug("Disconnecting from local galnevan server.");
			app_conn.shutdown();
		}
		return null;
	}

	private void log_version() {
		log.info("galnevan sync build version: " + GalnevanSyncVersion.GALNEVAN_SYNC_VERSION);
	}

	/**
	 * init()
	 * sets up log
	 * loads cfg
	 * gets other config values and makes sure app is ready for action
	 * 
	 */
	private Ret init() {
		// setup log
		platform = new PlatformJava();
		String cachedir = platform.getbasestoragedirectory()+"zensync/";
		String logfilepath = cachedir + "zendemicsync.log";
		
		if (Platform.hasparam("-stdout")) {
			// With "-stdout" among the arguments, the logger writes to the console instead of the
			// zensync log file.
			logfilepath = "stdout";
		}
		log = new IOLogger(logfilepath, IOLogger.DEBUG, "zsync");
		platform.setlog(log);
		
		String cfgpath = m_synctools.getcfgpath(platform);
		Synconfigupdater synconfigupdater = new Syncconfigupdaterjava(platform,cfgpath);
		
		m_synctools.initialzenconfigsetup(platform, log, synconfigupdater);
		
		log_version();

		// read in config file
		File cfgdir_file = new File(cfgpath);
		cfg = new Properties();
		Ret ret = zutils.loadproperties(log, cfg, cfgdir_file);
		if (ret != null)
			return ret;
		// done read config file
		
		// get the sync path
		// get the listen port
		// get the uid
		zenlistenport = platform.getlistenport();
		zenuid = platform.getUID(log);
		basepath = Utils.safetrim(cfg.getProperty("galnevan-sync-share-directory"));
		// An empty value after safetrim stops the startup, since later sync runs use it as their
		// base path.
		if (basepath.length() == 0)
			return Ret
					.r(log,
							"Unable to find galnevan-sync-share-directory' in config file: "
									+ cfgpath);
		
		ArrayList<String> executeinfo = new ArrayList<String>();
		m_synctools.getexecuteinfo(platform, executeinfo);
		// getexecuteinfo must add at least two entries, or these get calls throw
		// IndexOutOfBoundsException.
		execute = executeinfo.get(0);
		executeparams = executeinfo.get(1);
		
		// store listen port in config file as cached
		// store node display name, node email, node uid in config file as
		// cached
		synconfigupdater.setconfigsetting("cachedzenlistenport",""+zenlistenport);
		String displayname = platform.getdisplayname();
		String zenemail = platform.getemail();
		synconfigupdater.setconfigsetting("cachedzendisplayname", displayname);
		synconfigupdater.setconfigsetting("cachedzenemailaddress", zenemail);
		synconfigupdater.setconfigsetting("cachedzenuid", zenuid);
		
		return null;
	}

	/**
	 * start up client mode for galnevan sync client initiated synchronization
	 * 
	 */
	public Ret startclient() {
		Ret ret;

		ret = init();
		if (ret!=null) return ret;

		// for each shared directory entry
		boolean have_shared = false;

		for (int i = 1;; i++) {
			String tmpshare = "sharedirectory-" + i;
			String tmpgroup = "groupname-" + i;
			String tmppwd = "grouppassword-" + i;

			String share = cfg.getProperty(tmpshare);
			if (share == null)
				break; // end of list

			String thisgroup = cfg.getProperty(tmpgroup);
			if (thisgroup == null) {
				log
						.error("Unable to find groupname to share with for share directory: "
								+ share + " (number " + i + ")");
				continue;
			}

			log.info("Client synchronize " + share + " with group: "
					+ thisgroup);
			m_synctools.writetostatuslog(platform, "Client synchronizing group: " + thisgroup);

			String thispwd = Utils.safetrim(cfg.getProperty(tmppwd));

			log.debug("Connecting to local galnevan server.");
			AppConnection app_conn = new AppConnection(log, zenlistenport,
					zenuid, "zendemicsync", execute, "", SyncDefs.APPCONN_TRIES);
			app_conn.setgroupname(thisgroup);
			ret = app_conn.connect(false);
			if (ret != null)
				return ret;
			
			try {
				// do the protocol run
				SyncClientRun clientrun = new SyncClientRun(platform, log, cfg, app_conn, thisgroup,
						thispwd, basepath, share, m_synctools, m_filetools);
				ret = clientrun.goclientparallel();
				if (ret!=null) {
					// log run error
					log.error("Unable to synchronize directory: " + share
							+ " with group: " + thisgroup);
				} else {
					// run ok
					have_shared = true;
				}
			} finally {
				// Runs whether the sync run succeeded or threw, so each opened connection is shut
				// down before the next share.
				m_synctools.writetostatuslog(platform, "Completed synchronizing group: " + thisgroup);
				log.debug("Disconnecting from local galnevan server.");
				// close connection
				app_conn.shutdown();
			}
		}

		// have_shared is set only by a run that returned null, so this fires when every share
		// failed or none was configured.
		if (!have_shared)
			log.info("Nothing was shared. Check error log or config file.");

		return null;
	}

	/*
	 * set up the console
	 */
	private void runconsolethread() {
		Ret ret;
		ret = init();
		// The logger is set before the init result is checked, so the servlet has init()'s logger
		// even when init() later fails.
		Consoleservlet.log=log;
		if (ret!=null) return;
		// write out pid file
		String cachedir = platform.getcachestoragedirectory();
		platform.writepidfile(cachedir, "zendemicsync.pid");
		
		// fire up the jetty server
		consolethreadrunner cr = new consolethreadrunner();
		// run() is called directly, so the web server runs on the calling thread and this method
		// blocks until join() returns.
		cr.run();
	}

	/**
	 * Reloads the config into the outer cfg field to pick the port, builds two web app contexts
	 * over the same content, starts Jetty on loopback, then blocks.
	 */
	private class consolethreadrunner implements Runnable {

		@Override
		public void run() {
			// The default console port is used unless the config loads and consoleport is positive.
			int contextport = SyncDefs.CONSOLE_PORT;
			
			String cfgpath = m_synctools.getcfgpath(platform);
			File cfgdir_file = new File(cfgpath);
			cfg = new Properties();
			Ret ret = zutils.loadproperties(log, cfg, cfgdir_file);
			if (ret == null) {
				// A missing or non-numeric value parses to -1, so only a positive consoleport
				// replaces the default; consoleport=8090 gives 8090, while 0 keeps CONSOLE_PORT.
				int cp = Utils.val(cfg.getProperty("consoleport"),-1);
				if (cp>0) contextport = cp;
			}
			
			try {
				// Set before Jetty starts so the JSP compiler sees it when the web apps load.
				System.setProperty("org.apache.jasper.compiler.disablejsr199", "true");

				// context for the webapp
				WebAppContext contextsync = new WebAppContextPlus();
				Platform p = new PlatformJava(log);

				String cachedir = p.getbasestoragedirectory()+"zensync/";
				contextsync.setDefaultsDescriptor(cachedir + "WebContent/WEB-INF/webdefault.xml");
				contextsync.setDescriptor(cachedir + "WebContent/WEB-INF/web.xml");
				contextsync.setResourceBase(cachedir + "WebContent/");
				contextsync.setContextPath("/zendemicsync");

				// Same descriptors and resource base as contextsync, mounted at the root path, so
				// the content can be reached at both paths.
				WebAppContext contextconsole = new WebAppContextPlus();
				contextconsole.setDefaultsDescriptor(cachedir + "WebContent/WEB-INF/webdefault.xml");
				contextconsole.setDescriptor(cachedir + "WebContent/WEB-INF/web.xml");
				contextconsole.setResourceBase(cachedir + "WebContent/");
				contextconsole.setContextPath("/");
				
				ContextHandlerCollection contexts = new ContextHandlerCollection();
				ContextHandler[] handlers = new ContextHandler[] {contextsync, contextconsole};
				contexts.setHandlers(handlers);
				
				// console and status listen on loopback only
				 InetSocketAddress isa = new InetSocketAddress("127.0.0.1", contextport);
				 Server jettyserver = new Server(isa);
				 jettyserver.setHandler(contexts);

				jettyserver.start();
				// The servlet reaches the server, tools and logger only through these static
				// fields, which are set after start().
				Consoleservlet.jettyserver = jettyserver;

				// setup filetools and synctools
				Consoleservlet.ft = new FileTools();
				Consoleservlet.synctools = new SyncTools(Consoleservlet.ft);

				System.out.println("\n\n");
				System.out
						.println("Connect to the galnevan sync console at: http://127.0.0.1:"+contextport+"/zendemicsync/console.jsp");
				System.out.println("\n\n");
				
				// if we're running on a desktop machine open the users browser
				// to the app
				try {
					if (Desktop.isDesktopSupported()) {
						Desktop.getDesktop().browse(new URI("http://127.0.0.1:"+contextport+"/zendemicsync/console.jsp"));
					}
				} catch(Throwable t) {
					log.error("Error starting up browser: "+t.getMessage());
				}
						
				// run jetty
				jettyserver.join();
			} catch (Throwable t) {
				log
						.error("Error starting up zendemicsync console webserver: "
								+ t.getMessage() + " stacktrace: "
								+ Utils.getstacktrace(t));
			}
		}

	}

	// rethrow the webapp's unavailable exception so startup fails
	public class WebAppContextPlus extends WebAppContext {
		@Override
		protected void doStart() throws Exception {
			// Without this check a web app that fails to deploy would leave the server running;
			// the thrown exception makes start() fail and reaches the runner's catch block.
			super.doStart();
			if (getUnavailableException() != null)
				throw ((Exception) getUnavailableException());
		}
	}

	/*
	 * methods to setup and maintain the config file
	 */
	public class Syncconfigupdaterjava implements Synconfigupdater {
		private String cfgfile = null;
		
		private Platform p = null;
		
		public Syncconfigupdaterjava(Platform p, String cfgfile) {
			super();
			this.cfgfile = cfgfile;
			this.p = p;
		}
		
		public String getsynccfgfilename() {
			return cfgfile;
		}
		
		public String getdefaultsharedirectory() {
			String cacheshare  = p.getbasestoragedirectory();
			// The default share sits under the base storage directory, in zensync/zensyncshare.
			return Utils.addslash(cacheshare)+"zensync/"+"zensyncshare";
		}
		
		public void setconfigsetting(String name, String val) {
			// get the config file
			String cfgpath = m_synctools.getcfgpath(p);
			File cfgdir_file = new File(cfgpath);
			Properties cfg = new Properties();
			Ret ret = zutils.loadproperties(log, cfg, cfgdir_file);
			if (ret != null)
				return;
			
			// update setting
			cfg.setProperty(name, val);
			
			// save config back to disk
			zutils.saveproperties(log, cfg, cfgdir_file);
		}
	}
	
	
	/**
	 * runs the schedule menus through the console webserver
	 */
	private void runschedulethread() {
		// Same server as the console, but no pid file is written.
		Ret ret;
		ret = init();
		// As in runconsolethread, the logger is handed to the servlet before the init result is
		// checked.
		Consoleservlet.log=log;
		if (ret!=null) return;
		consolethreadrunner ctr = new consolethreadrunner();
		ctr.run();
	}
}
