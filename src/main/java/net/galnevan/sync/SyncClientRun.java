/*
 * Synchronizes a group's share directory with each online peer in parallel. goclientparallel
 * creates a fixed pool sized by MAX_THREADS_FOR_PROCESSING_PEERS, has zutils.findgroupnodes report
 * peers through a callback, and for each report pauses one second and then submits a
 * respondentworker. It then waits on every future and shuts the pool down. Each worker opens its
 * own AppConnection to the local server, builds a SyncRun from this object's config, paths and
 * tools, lists the directories, and runs syncgm against that peer.
 */
package net.galnevan.sync;

import io.utils.FileTools;
import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;
import io.utils.direntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.galnevan.AppConnection;
import net.galnevan.Platform;
import net.galnevan.PlatformJava;
import net.galnevan.findnodecallback;
import net.galnevan.node;
import net.galnevan.zutils;

/**
 * Handles sending a directory listing and all sync commands to all online peers of a group.
 *
 */
public class SyncClientRun
{

	private IOLogger log = null;
	private Properties cfg = null;
	private Platform	platform = null;
	private ExecutorService executor = null;
	/**
	 * Futures added by the discovery callback and drained once findgroupnodes returns.
	 */
	private List< Future<Ret> > rets = null;
	private AppConnection	ac = null;
	private String groupname = "";
	private String grouppw = "";
	private String	basepath = null;	// where the files are
	private String	syncpath = null;	// relative path from base path for sync filesystem
	private SyncTools	m_synctools = null;
	private FileTools	m_filetools = null;
	
	public SyncClientRun(Platform pPlatform, IOLogger pLog, Properties pCfg, AppConnection pConn, String pGroupName, String pGroupPw, String pBasePath, String pSyncPath, SyncTools pSyncTools, FileTools pFileTools)
	{
		log = pLog;
		cfg = pCfg;
		groupname = pGroupName;
		grouppw = pGroupPw;
		ac = pConn;
		platform = pPlatform;
		m_synctools = pSyncTools;
		m_filetools = pFileTools;
		
		// The base path is cleaned and given a trailing slash, and the sync path is kept relative
		// to it; every worker passes both unchanged to getlistofdirs and SyncRun.
		basepath = Utils.addslash(m_filetools.cleanfilename(pBasePath));
		syncpath = m_filetools.cleanrelativepath(pSyncPath);
	}

	/**
	 * Returns null once all futures are drained; errors from discovery and from workers are
	 * logged, not returned.
	 */
	public Ret goclientparallel()
	{
		executor = Executors.newFixedThreadPool(C.getint(C.MAX_THREADS_FOR_PROCESSING_PEERS));
		rets = new ArrayList<Future<Ret>>();
		
		try
		{
			findnodecallback<Ret> findnodecallback =
					new findnodecallback<Ret>()
					{
						public Ret call()
						{
							log.debug("Found a peer for group: " + ac.getgroupname() + " Putting " + n.displayname + " on queue");

					    	// sleep a bit here to avoid connecting to the other end too quickly
					    	log.debug("Sleeping 1 second to avoid connecting to the other end too quickly.");
					    	// The pause sits before the submit, so each reported peer waits one
					    	// second before its worker is queued.
					    	Utils.sleep(1000);

				            Callable<Ret> worker = new respondentworker(n);
				            Future<Ret> submit = executor.submit(worker);
				            rets.add(submit);
				            return null;
						}
					};
				
			log.debug("Looking for peer nodes to sync for group: " + ac.getgroupname());
			
			// A non-null result is only logged. The wait loop below still runs, so workers already
			// queued get to finish.
			Ret xret = zutils.findgroupnodes(log, ac, findnodecallback, 30, true);
			
	    	if (xret != null)
	    		log.error("findgroupnodes did not complete correctly: " + xret.geterrmsg());
	    	
            // this will wait for the threads to finish
            log.debug("Waiting for threads peer threads to finish for group: " + ac.getgroupname());
            // get blocks until each worker ends. Exceptions are caught per future, so one failing
            // peer does not stop the wait on the others. The workers' returned Ret values are
            // discarded.
            for (Future<Ret> ret : rets)
            {
            	try
            	{
            		ret.get();
            	}
            	catch (Throwable t)
            	{
            		log.error("Caught exception while running goclientparallel: " + t.getMessage() + " cause: " + Utils.getcause(t) + " Stacktrace: " + Utils.getstacktrace(t));
            	}
            }
            log.debug("All peer threads finished for group: " + ac.getgroupname());
            
		}
		finally
		{
			// Runs even if waiting throws, so the pool's threads can exit; shutdown accepts no new
			// tasks but does not cancel running ones.
			executor.shutdown();
		}

		return null;
	}

	public class respondentworker implements Callable<Ret>
	{
		private node	n = null;

		public respondentworker(node pNode)
		{
			n = pNode;
		}

		/**
		 * Each call opens a separate connection to the local server under the sync app name, so
		 * workers running in parallel do not share an AppConnection.
		 */
		public Ret call() throws Exception
		{
	    	// Falls back to the default listen port when the cached port is missing.
	    	int	listenport = Utils.val(cfg.getProperty(SyncDefs.CACHED_ZEN_LISTEN_PORT), PlatformJava.DEFAULT_LISTEN_PORT);
	    	String uid = Utils.safetrim(cfg.getProperty(SyncDefs.CACHED_ZEN_UID));
	    	ArrayList<String>	executeinfo = new ArrayList<String>();
	    	m_synctools.getexecuteinfo(platform, executeinfo);
	    	// getexecuteinfo fills the list, and its first entry becomes the exec string passed to
	    	// AppConnection.
	    	String execstring = executeinfo.get(0);
	    		    	
        	log.debug("Got findnode response for group " + groupname + " from group peer: " + n.displayname + " " + n.email + " " + n.zenuid);
			log.debug("Connecting to local galnevan server to sync with: " + n.displayname);

			AppConnection appconn = new AppConnection(log, listenport, uid, SyncDefs.APPNAME_GALNEVAN_SYNC, execstring, "", SyncDefs.APPCONN_TRIES);
			appconn.setgroupname(groupname);
			// A connect failure is returned before the try block starts, so shutdown is not
			// reached on this path.
			Ret retx = appconn.connect(false);
			if (retx != null)
				return retx;

	    	try
	    	{
	            log.debug("Creating a syncrun for group: " + groupname + " for " + n.displayname);
	            SyncRun sr = new SyncRun(platform, log, cfg, appconn, groupname, grouppw, basepath, syncpath, m_synctools, m_filetools);

				log.debug("Starting sync protocol with: " + n.displayname);

                ArrayList<direntry> sds = new ArrayList<direntry>();
                // getlistofdirs fills sds. On failure the worker returns early, but the finally
                // block still shuts the connection.
                Ret ret = m_filetools.getlistofdirs(log, groupname, basepath, syncpath, sds);
	            if (ret != null)
	                return ret;

	            ret = sr.syncgm(n, sds);
	            if (ret != null)
	            	log.error("Unable to synchronize directory: " + syncpath + " with peer: " + n.displayname);
	            else
	            	log.info("Client synchronization with " + n.displayname + " for grouname: " + groupname + " done.");
	            
	            // The status log line is written whether or not syncgm succeeded; the notification
	            // only on success.
	            m_synctools.writetostatuslog(platform, "Completed synchronizing with peer group member: " + n.displayname + " for group: " + groupname);
	            // Only success is reported as a notification; the status log line above is written
	            // in both cases.
	            if (ret == null)
	            	m_synctools.writetonotification(platform, "Synchronization with " + n.displayname + " complete.");
	    	}
	    	finally
	    	{
				log.debug("Disconnecting from local galnevan server.");
	    		appconn.shutdown();
	    	}
			
			return null;
		}
		
	}
}
