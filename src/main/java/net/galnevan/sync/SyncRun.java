package net.galnevan.sync;

import io.utils.FileTools;
import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;
import io.utils.direntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import net.galnevan.AppConnection;
import net.galnevan.Platform;
import net.galnevan.apppacket;
import net.galnevan.node;
import net.galnevan.tools.FileTransfer;
import net.galnevan.zutils;

public class SyncRun {
	private IOLogger log = null;
	
	private Properties cfg = null;
	
	private String v_groupname = null;
	private String v_originalgrouppw = null;
	private String v_grouppw = null;
	
	private String v_basepath = null;
	private String v_syncpath = null;
	
	private AppConnection ac = null;
	
	private Platform platform = null;
	
	private SyncTools m_synctools = null;
	
	private FileTools m_filetools = null;
	
	public SyncRun(Platform _platform, IOLogger m_log, Properties _config, AppConnection _ac, String groupname, String grouppw, String basepath, String syncpath, SyncTools stools, FileTools ftools) {
		this.log = m_log;
		this.cfg = _config;
		this.v_groupname = groupname;
		this.v_grouppw = grouppw;
		// v_grouppw is replaced by each session secret, while the original stays for the next
		// secret agreement.
		this.v_originalgrouppw = grouppw;
		this.ac = _ac;
		this.platform = _platform;
		
		this.m_synctools = stools;
		this.m_filetools = ftools;
		
		// The base path is cleaned and given a trailing slash once here. Relative paths are later
		// appended to it directly.
		this.v_basepath = Utils.addslash(m_filetools.cleanfilename(basepath));
		this.v_syncpath = m_filetools.cleanrelativepath(syncpath);
	}
	
	private Ret syncgmstartup (node remote_node) {
		////////////////////////////////////////////////////////////////////////
		//## Ask the remote to start the sync app for our group. The remote
		//## refuses without our cached display name, email and zen id.
		////////////////////////////////////////////////////////////////////////
		
		apppacket p = new apppacket(log,null);
		// The packet has no password, unlike every packet after the secret exchange.
		p.function = "startapp";
		
		p.add("an", this.ac.getappname());
		p.add("gn", this.v_groupname);
		
		String displayname = Utils.safetrim(cfg.getProperty("cachedzendisplayname"));
		String emailaddress = Utils.safetrim(cfg.getProperty("cachedzenemailaddress"));
		String czuid = Utils.safetrim(cfg.getProperty("cachedzenuid"));
		
		// Each of the three cached values is checked before anything is sent, because the remote
		// refuses to start without them.
		if (displayname.length() == 0) {
			return Ret.r(this.log,"zensync cache of displayname is empty, remote will not start app because of this, so we're not even going to ask.");
		}
		
		if (emailaddress.length() == 0) {
			return Ret.r(this.log,"zensync cache of email is empty, remote will not start app because of this, so we're not even going to ask.");
		}
		
		if (czuid.length() == 0) {
			return Ret.r(this.log,"zensync cache of our zenid is empty, remote will not start app because of this, so we're not even going to ask.");
		}
		
		p.add("dn",displayname);
		p.add("em",emailaddress);
		p.add("czu",czuid);
		
		// findpacket matches the remote's reply by this request id.
		long ari = zutils.randomrequestid();
		p.add("ari",ari);
		
		p.add("ZU", remote_node.zenuid);
		
		Ret r = this.ac.sendpacket(p, remote_node);
		if (r != null) {
			return r;
		}
		
		////////////////////////////////////////////////////////////////////////
		//## Get and deal with the response
		////////////////////////////////////////////////////////////////////////
		
		ArrayList<apppacket> packets = new ArrayList<apppacket>();
		r = this.ac.findpacket(ari, packets, SyncDefs.START_APP_TIMEOUT_SECONDS);
		if (r != null) {
			return r;
		}
		
		apppacket p2 = packets.get(0);
		
		if (p2.function.equals("startapperr")) {
			String msg = p2.getstringn("em");
			return Ret.r(this.log,"Server error, they were unable to start sync on their end. Error: " + msg);
		} else if (p2.function.equals("startappbusy")) {
			return Ret.r(this.log,"Server is there but they responded that they're busy.");
		} else if (p2.function.equals("startappok")) {
			//## Good.
		} else {
			String msg = p2.getstringn("em");
			return Ret.r(this.log,"Invalid response from app start request: " + p2.function + " Error: " + msg);
		}
		
		////////////////////////////////////////////////////////////////////////
		//## The remote started the app; record the hop from its response.
		////////////////////////////////////////////////////////////////////////
		r = remote_node.setapphop(p2);
		if (r != null) {
			return r;
		}
		
		return null;
	}
	
	/**
	 * Initiate a sync session with a node
	 * @param remote_node node to sync with
	 * @param mfiles our directory entries; the ones marked syncout are offered to the remote
	 * @return null on success, otherwise the error
	 */
	public Ret syncgm(node remote_node, ArrayList<direntry> mfiles) {
		
		////////////////////////////////////////////////////////////////////////
		//## Start the app on their end first; without it there is nobody to
		//## answer us.
		////////////////////////////////////////////////////////////////////////
		m_synctools.writetonotification(this.platform, "Starting transfer with " + remote_node.displayname);
		
		Ret r = syncgmstartup(remote_node);
		if (r != null) {
			return r;
		}
		
		return syncgmpart2(remote_node,mfiles);
	}
	
	/**
	 * Second half of a sync started by syncgm: agrees on a new secret, sends
	 * our files as client, then takes the server role and receives theirs.
	 * @param remote_node the node we sync with
	 * @param mfiles our directory entries
	 * @return null on success, otherwise the error
	 */
	
	public Ret syncgmpart2(node remote_node, ArrayList<direntry> mfiles){
		//## Pick a new secret for this session and hand it to the remote; all
		//## further packets are encrypted with it.
	
		 ArrayList<String> tmpnewsecrets = new ArrayList<String>();
		 Ret r = zutils.clientpickanewsecret(log, ac, remote_node, v_groupname, v_originalgrouppw, tmpnewsecrets);
		
		 if (r != null) {
			 return r;
		 }
		 
		 v_grouppw = tmpnewsecrets.get(0);
		 
		log.debug("Client-Sending our directory list.");
		r = senddirlist(remote_node,mfiles);
		if (r != null) {
			return r;
		}
		
		HashMap<String,ArrayList<String>> sendfiles = new HashMap<String,ArrayList<String>>();
		HashSet<String> pendingdeletes = new HashSet<String>();
		
		
		//## Compare the server's file list with ours to find the files we must send
		log.debug("Client-processing server dir and files response.");
		r = clientprocessserverdirandfilesresponse(remote_node,mfiles,sendfiles,pendingdeletes);
		if (r != null) {
			return r;
		}
		
		
		log.debug("Client-syncing files.");
		r = syncthesefiles(remote_node,sendfiles);
		if (r != null) {
			return r;
		}
		
		
		//## Now flip around and become the server for the remote's files.
		log.debug("Client-reversing roles, client is now server. Server process client dir request.");
		r = serverprocessclientdirrequest(remote_node);
		if (r != null) {
			return r;
		}
		
		log.debug("Client-receiving sync files as server.");
		r = receivesyncfiles(remote_node);
		if (r != null) {
			return r;
		}
		
		
		//## Now that we've received all the files lets delete any files we marked
		//## as deleted
		deletefilesduefordeletion(pendingdeletes);
		
		log.debug("Client-sync process done.");
		return null;
	}
	

	
	public Ret goserver(node remote_node) {
		
		m_synctools.writetonotification(this.platform, "Starting transfer with " + remote_node.displayname);
		
		ArrayList<String> tmpnewsecrets = new ArrayList<String>();
		log.debug("Server-server accept a new secret...");
		// The accepted secret replaces v_grouppw for every later packet in this session.
		Ret r = zutils.serveracceptanewsecret(this.log, this.ac, remote_node, this.v_groupname, this.v_originalgrouppw, tmpnewsecrets);
	
		if (r != null) {
			return r;
		}
		
		 v_grouppw = tmpnewsecrets.get(0); 

		
		//## The client starts by sending us its directory list.
		log.debug("Server-processing client dir request from " + remote_node.displayname);
		// Besides answering the client, this sets v_syncpath from the group's share directory. The
		// getlistofdirs call below depends on that value, so this step must come first.
		r = serverprocessclientdirrequest(remote_node);
		if (r != null) {
			return r;
		}

		
		//## Receive all the files the client sends us.
		r = receivesyncfiles(remote_node);
		if (r != null) {
			return r;
		}
		
		
		//## Switch roles: build our directory list and send our files as client.
		ArrayList<direntry> dirs = new ArrayList<direntry>();
		r = this.m_filetools.getlistofdirs(this.log, this.v_groupname, this.v_basepath, this.v_syncpath, dirs);

		if (r != null) {
			return r;
		}

		log.debug("Server-switching roles, server is now client for " + remote_node.displayname + " Sending list of directories.");
		r = senddirlist(remote_node,dirs);
		if (r != null) {
			return r;
		}
				
		HashSet<String> pendingdeletes = new HashSet<String>();
		HashMap<String,ArrayList<String>> sendfiles = new HashMap<String,ArrayList<String>>();
		log.debug("Server-processing server dir and files response as client for " + remote_node.displayname);
		r = clientprocessserverdirandfilesresponse(remote_node,dirs,sendfiles,pendingdeletes);
		if (r != null) {
			return r;
		}
		
		
		
		log.debug("Server-syncing files with " + remote_node.displayname);
		r = syncthesefiles(remote_node,sendfiles);
		if (r != null) {
			return r;
		}

		m_synctools.writetonotification(this.platform, "Synchronization with " + remote_node.displayname + " complete.");
		log.info("Server-synchronization receive done.");
		return null;
	}
	
	
	/**
	 * Tell the remote node which directories we want to sync out as a client
	 * @param remote the node to send to
	 * @param dirs our directory entries; only those marked syncout are sent
	 * @return null on success, otherwise the error
	 */
	private Ret senddirlist(node remote,ArrayList<direntry> dirs) {
		apppacket p = new apppacket(this.log,this.v_grouppw);
		
		p.function = "clientdirlist";
		
		p.add("groupname", this.v_groupname);
		
		int i = 1;
		
		//## Walk through the directory entries and add their paths to the
		//## apppacket.
		for (direntry de: dirs) {
			
			//## Only directories marked for syncing out are offered.
			if (!de.syncout) {
				continue;
			}
			
			p.add("RP" + i++,de.relativepath);
		}
		
		//## Mark the end of the list with an "OK" entry after the last path index.
		p.add("OK" + i,"");
		
		Ret r = remote.send(this.ac, p, null);
		if (r != null) {
			return r;
		}
		
		return null;
	}
	
	private Ret clientprocessserverdirandfilesresponse(node remote,ArrayList<direntry> dirs,HashMap<String,ArrayList<String>> sendfiles,HashSet<String> pendingdeletes) {
		//## Collect the relative paths we asked for, so we can reject any the
		//## server answers that we didn't query.
		HashSet<String> myRelativePaths = new HashSet<String>();
		for (direntry de: dirs) {
			if (de.syncout) {
				log.debug("Client-directory we want to sync: " + de.relativepath);
				myRelativePaths.add(de.relativepath);
			}
		}
		
		
		//## Receive a response from the server
		log.debug("Client-waiting for serverfiles response and list from " + remote.displayname);
		ArrayList<apppacket> packets = new ArrayList<apppacket>();
		ArrayList<Object> pdl = new ArrayList<Object>();

		Ret r = remote.receive(this.ac, packets, pdl, this.v_grouppw);
		if (r != null) {
			return r;
		}
		
		apppacket p = packets.get(0);
		
		r = p.expectfunction("serverfiles");
		if (r != null) {
			return r;
		}
		
		
		
		//## Process the response, one directory per index
		int i = 0;
		log.debug("Client-got serverfiles response and list from " + remote.displayname);
		
		do {
			i++;
			
			// OK is checked before RP because the terminator takes the index right after the last
			// path. A directory the server refused carries SE_FILESYSTEM and no file entries or
			// OKDIR.
			if (p.getstring("OK" + i) != null) {
				//## Okay, we reached the end of the transmission.
				break;
			}

			//## Grab a relative path
			String relativepath = p.getstring("RP" + i);
			if (relativepath == null) {
				return Ret.r(log,"Protocol error looking for first directory in response. " + p.datapilereaderror);
			}
			
			//## The server refused this directory
			String serr = p.getstring("SE_FILESYSTEM" + i);
			if (serr != null) {
				log.error("Server can't process directory: " + relativepath + " Error: " + serr);
				continue;
			}
			
			relativepath = this.m_filetools.cleanrelativepath(relativepath);
			
			log.debug("Client-checking client side path for directory server responded okay to: " + relativepath);
			
			
			// Any path the server answers that wasn't in our syncout set ends the whole run, not
			// just this directory.
			if (!myRelativePaths.contains(relativepath)) {
				return Ret.r(log,"Protocol error, got dir path in response we didn't query: " + relativepath);
			}
			
			
			//## Loop on the files in that directory from the server
			int idir = 0;

			HashMap<String,Date> filehash = new HashMap<String,Date>();
			
			do {
				idir++;
				
				if (p.getstring("OKDIR" + i + "-" + idir) != null) {
					//## Okay, we reached the end of this directory's files.
					break;
				}
				
				//## Grab a file name
				String filename = p.getstring("FN" + i + "-" + idir);
				if (filename == null) {
					return Ret.r(log,"Protocol error looking for filename in response. " + p.datapilereaderror);
				}

				filename = this.m_filetools.cleanfilename(filename);
				
				Date lastmod = p.getdate("FD" + i + "-" + idir);
				if (lastmod == null){
					return Ret.r(log,"Protocol error looking for file date in response. " + p.datapilereaderror);
				}
				
				log.debug("Client-adding to server files list: " + filename + " server date: " + Utils.gethumanreadabledate(lastmod));
				
				filehash.put(filename, lastmod);
				
			} while(true);

			//## Compare our local files in this directory with the server's list.
			//## Failures here skip the directory.
			HashMap<String,Date> localfiles = new HashMap<String,Date>();
			
			r = this.m_filetools.listFiles(this.log, this.v_basepath, relativepath, localfiles);
			if (r != null) {
				continue;
			}
			
			// A failed listing or comparison only skips this directory. The other directories in
			// the response are still processed.
			r = syncthisfilecheck(this.v_basepath, relativepath, localfiles, filehash, sendfiles, pendingdeletes);
			if (r != null) {
				continue;
			}
			
		} while(true);
		
		return null;
	}
	
	   
	private void handle_deletes_2015(File a_file) {
	}
	
	
	
	
	/**
	 * Called by the client for each directory the server accepted, to pick the local files to send
	 * @param path The base path
	 * @param rpath The relative path of the directory
	 * @param localfiles Local file names and dates in that directory
	 * @param filehash File names and dates from the server
	 * @param sendfiles Files to send, keyed by relative path
	 * @param pendingdeletes Pending list of files to delete
	 */
	private Ret syncthisfilecheck(String path, String rpath, HashMap<String,Date> localfiles, HashMap<String,Date> filehash, HashMap<String,ArrayList<String>> sendfiles, HashSet<String> pendingdeletes) {
		////////////////////////////////////////////////////////////////////////
		//## A local file is sent if the server doesn't have it, or if ours is
		//## newer by more than three seconds.
		////////////////////////////////////////////////////////////////////////
		
		for (String filename: localfiles.keySet()) {
			
			// Non-syncable files are never offered, matching the server, which never lists them.
			if (this.m_synctools.isnonsyncablefile(filename)) {
				continue;
			}
			
			boolean sync = false;
			Date localdate = localfiles.get(filename);
			Date serverdate = null;
			
			// A file the server doesn't have is always sent. Files only the server has are ignored
			// here and come back in the reversed pass.
			if (!filehash.containsKey(filename)) {
				sync = true;
			} else {
				serverdate = filehash.get(filename);
				// Dates within three seconds of each other count as equal. Example: local
				// 10:00:05.000 against server 10:00:01.000 differs by 4000 ms, and the local copy
				// is newer, so it is sent. A difference of exactly 3000 ms is not sent. A newer
				// server copy is not sent either; the server pushes it in the reversed pass.
				if (Math.abs(localdate.getTime() - serverdate.getTime()) > (3 * 1000)) {
					
					if (localdate.after(serverdate)) {
						log.debug("local date: " + Utils.rfc822date(localdate) + " " + localdate.getTime() + " remote date: " + Utils.rfc822date(serverdate) + " " + serverdate.getTime() + " syncing this file.");
						sync = true;
					}
				}
			}
			
			if (sync) {
				
				String localdate_str = "not set";
				if (localdate != null) {
					localdate_str = Utils.rfc822date(localdate) + " " + localdate.getTime();
				}
				
				String serverdate_str = "not set";
				if (serverdate != null) {
					serverdate_str = Utils.rfc822date(serverdate) + " " + serverdate.getTime();
				}				
				
				log.debug("Client-Adding to send list: " + "local date: " + localdate_str + " remote date: " + serverdate_str + " " + rpath + filename);
				
				//## sendfiles maps a relative path to the filenames to send from it;
				//## add the key if it doesn't exist yet
				ArrayList<String> tmpfiles = sendfiles.get(rpath);
				if (tmpfiles == null) {
					tmpfiles = new ArrayList<String>();
					sendfiles.put(rpath, tmpfiles);
				}

				tmpfiles.add(filename);
			}
		}
		return null;
	}
	
	public Ret serverprocessclientdirrequest(node remote) {
		// acceptnewfolder is read once per request and applies to every directory in it.
		boolean acceptnewfolder = Utils.boolify(cfg.getProperty("acceptnewfolder"));

		// Relative paths are appended to the base path by plain concatenation, so it must end with
		// a separator.
		this.v_basepath = Utils.addslash(this.v_basepath);
		
		log.debug("Server-waiting for client dir request packet.");
		ArrayList<apppacket> packets = new ArrayList<apppacket>();
		ArrayList<Object> pdl = new ArrayList<Object>();

		Ret r = remote.receive(this.ac, packets, pdl, this.v_grouppw);
		if (r != null) {
			return r;
		}
		
		apppacket p = packets.get(0);
		
		// An empty packet is refused before its function or fields are read.
		if (p.datapile.size() < 1) {
			return Ret.r(log,"Bad request from client dir files.");
		}

		r = p.expectfunction("clientdirlist");
		if (r != null) {
			return r;
		}
		
		String remoteGroupName = p.getstring("groupname");
		// Both ends must sync the same group. The share lookup, the syncin flag name and the
		// secret all depend on it.
		if (!this.v_groupname.equals(remoteGroupName)) {
			return Ret.r(log,"Sanity failure: server syncing for groupname " + this.v_groupname + " but client is sending us a dir list for groupname: " + remoteGroupName);
		}
		
		
		log.debug("Server-client " + remote.displayname + " is syncing for groupname: " + remoteGroupName);
		
		
		////////////////////////////////////////////////////////////////////////
		//## Look up our share directory for this group and use it as the
		//## syncpath.
		////////////////////////////////////////////////////////////////////////
		HashMap<String,String> fields = new HashMap<String,String>();
		r = this.m_synctools.findshareinfobygroupname(log, this.cfg, this.v_groupname, fields);
		if (r != null) {
			return r;
		}
		
		// This replaces the syncpath given to the constructor with the share directory configured
		// for this group.
		this.v_syncpath = Utils.safetrim(fields.get("sharedirectory-"));
		log.debug("server- from the client send groupname of " + this.v_groupname + " we are setting our syncpath to " + this.v_syncpath);
		
		int i = 0;
		
		//## The response lists, per requested directory, either an error or our files
		apppacket pr = new apppacket(log,this.v_grouppw);
		pr.function = "serverfiles";
		pr.add("groupname",this.v_groupname);
		
		do {
			i++;
			
			//## No more paths: terminate the response
			if (p.getstring("OK" + i) != null) {
				pr.add("OK" + i, "OK");
				break;
			}

			String relativepath = p.getstring("RP" + i);
			
			
			if (relativepath == null) {
				return Ret.r(log,p.datapilereaderror);
			}
			
			relativepath = m_filetools.cleanrelativepath(relativepath);
			// The path is echoed in the cleaned form the client sent, before fixrelativepath maps
			// it onto our syncpath. The client checks the echoed path against the set of paths it
			// asked for.
			pr.add("RP" + i,relativepath);
			relativepath = m_filetools.fixrelativepath(relativepath, this.v_syncpath);
			
			String path = this.v_basepath + relativepath;
			log.debug("Server-checking for client-sent path: " + path);
			
			String syncabledirfilename = Utils.addslash(path) + ".syncin_" + this.v_groupname;
			String syncabledirfilename_rel = Utils.addslash(relativepath) + ".syncin_" + this.v_groupname;
			
			//## Does the path we're being sent exist?
			
			if (!m_filetools.exists(this.v_basepath, relativepath)) {
				log.debug("Server-path doesn't exist.");
				// A missing directory is created only when acceptnewfolder is set. Otherwise it is
				// refused through SE_FILESYSTEM for its index, and the other directories continue.
				if (acceptnewfolder) {
					log.debug("Server-configuration allows for creation of new paths. Creating: " + path);
					
					r = m_filetools.mkdirs(log, this.v_basepath, relativepath);
					if (r != null) {
						pr.add("SE_FILESYSTEM" + i, "Unable to create directory.");
						continue;
					}

					//## Mark the new directory as accepting sync for this group
					log.debug("touching: " + syncabledirfilename);
					r = m_filetools.touch(log, this.v_basepath, syncabledirfilename_rel);
					if (r != null) {
						pr.add("SE_FILESYSTEM" + i, "Unable to create syncin file on new directory.");
						continue;
					}
					
				} else {
					log.debug("Server-configuration does not allow for creation of new paths. Returning no accept for: " + path);
					pr.add("SE_FILESYSTEM" + i, "Directory doesn't exist and user selected not to create it.");
					continue;
				}
			}

			// A path that exists but is a file is refused for this index only.
			if (!m_filetools.isDirectory(this.v_basepath, relativepath)) {
				pr.add("SE_FILESYSTEM" + i, "Path is file. Can't sync directory.");
				continue;
			}
			
			
			// Directories that already existed are accepted only when the flag file is present.
			if (!m_filetools.exists(this.v_basepath, syncabledirfilename_rel)) {
				
				log.debug("Server-directory doesn't have syncin flag, skipping: " + path);
				pr.add("SE_FILESYSTEM" + i, "Not accepting sync to this directory.");
				continue;
			}
			
			
		
			//## List local files
			HashMap<String,Date> files = new HashMap<String,Date>();
			
			r = m_filetools.listFiles(log, this.v_basepath, relativepath, files);
			if (r != null) {
				pr.add("SE_FILESYSTEM" + i, "Unable to get list of files to compare.");
				continue;
			}
		
			//## Send local files
			
			int ii = 0;
			
			//## Skip files that are never synced
			for (String name: files.keySet()) {
				if (m_synctools.isnonsyncablefile(name)) {
					continue;
				}
				
				// Counted only after the non-syncable check, so file indexes stay contiguous from
				// 1.
				ii++;
				
				Date d = files.get(name);
				pr.add("FN" + i + "-" + ii, name);
				pr.add("FD" + i + "-" + ii, d);
			}
			//## Mark the end of this directory's files
			pr.add("OKDIR" + i + "-" + (ii + 1),"");
		} while (true);
		
		log.debug("Server-sending clientdirlist response.");
		r = remote.send(ac, pr, null);
		if (r != null) {
			return r;
		}
		
		return null;
	}
	
	/**
	 * Send the files we picked, then tell the remote we're done and wait for its ok
	 * @param remote_node The node you're sending to
	 * @param sendfiles The files to send, keyed by the relative path they exist in
	 * @return null on success, otherwise the error
	 */
	private Ret syncthesefiles(node remote_node, HashMap<String,ArrayList<String>> sendfiles) {

		// The first file that fails to send stops the whole batch. With an empty map, only
		// clientdone is sent.
		for (String relativepath: sendfiles.keySet()) {
			ArrayList<String> sendfileslist = sendfiles.get(relativepath);
			
			log.info("Sending files from relativepath: " + relativepath);
			for (String filename: sendfileslist) {

				m_synctools.writetonotification(this.platform, "Sending " + filename + " to " + remote_node.displayname);
				
				Ret r = this.sendfile(remote_node, relativepath, filename);
				if (r != null) {
					m_synctools.writetostatuslog(this.platform, "Error sending file: " + relativepath + filename + " to " + remote_node.displayname);
					return r;
				}
				
				m_synctools.writetostatuslog(this.platform, "<-- Sent file: " + relativepath + filename + " to " + remote_node.displayname);
			}			
		}
				
		log.info("Client-Sending files complete, sending client send done packet.");
		
		m_synctools.writetonotification(this.platform, "Confirming transfer");
		
		
		apppacket p = new apppacket(log,this.v_grouppw);
		p.function = "clientdone";
		p.add("groupname", this.v_groupname);

		Ret r = remote_node.send(this.ac, p, null);
		if (r != null) {
			return r;
		}
		
		ArrayList<apppacket> packets = new ArrayList<apppacket>();
		ArrayList<Object> pdl = new ArrayList<Object>();

		r = remote_node.receive(this.ac, packets, pdl, this.v_grouppw);
		if (r != null) {
			return r;
		}
		// The remote's receivesyncfiles answers clientdone with serverfileok. Anything else ends
		// the run with an error.
		apppacket p2 = packets.get(0);
		if (!p2.function.equals("serverfileok")) {
			return Ret.r(log,"Bad response from client send done packet.");
		}
		
		log.info("Client-Received server send files ok response..");

		m_synctools.writetonotification(this.platform, "Waiting for next transfer request...");
		return null;
	}
	
	
	private Ret sendfile(node remote, String relativepath, String filename) {
		log.info("Sending file " + this.v_basepath + " " + relativepath + " " + filename);
		
		BufferedInputStream in = null;
		try {
			InputStream inStream = m_filetools.getinputstream(this.v_basepath, relativepath, filename,"");

			in = new BufferedInputStream(inStream, net.galnevan.C.getint(net.galnevan.C.TRANSFER_BUFFER_SIZE));
			
		} catch(Throwable t) {
			return Ret.r(log,"Unable to open file: " + this.v_basepath + " " + relativepath + " " + filename + " Error: " + t.getMessage());
		}
		
		try {
			apppacket p = new apppacket(log,this.v_grouppw);
			p.function = "clientfile";
			
			p.add("groupname", this.v_groupname);
			p.add("RP", relativepath);
			p.add("FN", filename);
			// FD is sent as a millisecond count.
			p.add("FD", m_filetools.lastmodified(this.v_basepath, relativepath, filename).getTime());
			p.add("FS", m_filetools.length(this.v_basepath, relativepath, filename,""));
			
			Ret r = remote.send(this.ac, p,null);
			if (r != null) {
				return r;
			}
			
			ArrayList<apppacket> packets = new ArrayList<apppacket>();
			ArrayList<Object> pdl = new ArrayList<Object>();
			
			r = remote.receive(this.ac, packets, pdl, this.v_grouppw);
			if (r != null) {
				return r;
			}
			
			p = packets.get(0);
			
			// A refusal at the header stage skips this file without failing the run. The receiver
			// sends no data after a refusal, so none is sent here.
			if (p.function.equals("serverfileerror")) {
				String err = p.getstringn("SE_FILESYSTEM");
				log.info("Server end says they can't accept this file. Error: " + err);
				return null;
			} else if (!p.function.equals("serverfileok")) {
				return Ret.r(log,"Bad packet from server trying to send file: " + this.v_basepath + " " + relativepath + " " + filename);
			}
			
			// The data goes only after the server's first serverfileok. The server sends a second
			// ack after it has checked and stored the file, and that ack is awaited below.
			r = (new FileTransfer(log, this.ac, this.v_grouppw, m_filetools)).sendfiledata(remote, in, filename);
			if (r != null) {
				return r;
			}
			
		} finally {
			try {
				// The input stream is closed here, before the final ack is awaited, whether or not
				// the send succeeded.
				if (in != null) {
					in.close();
				}

			} catch(IOException ioe) {
				log.error("Unable to close file: " + relativepath + " " + filename + " Error: " + ioe.getMessage());
			}
		}
		
		log.info("Waiting for server to ack receipt of file.");
		
		ArrayList<apppacket> packets = new ArrayList<apppacket>();
		ArrayList<Object> pdl = new ArrayList<Object>();
		
		Ret r = remote.receive(this.ac, packets, pdl, this.v_grouppw);
		if (r != null) {
			return r;
		}
		
		apppacket p = packets.get(0);
		
		// A failure reported after the data was sent is only logged. The run goes on with the next
		// file.
		if (p.function.equals("serverfileerror")) {
			String err = p.getstringn("SE_FILESYSTEM");
			log.error("File receive failed: " + err);
		} else if (!p.function.equals("serverfileok")) {
			return Ret.r(log,"Protocol failure, didn't get acknowledgement that the server received the file.");
		}

		return null;
	}
	
	private Ret receivesyncfiles(node remote_node) {
		
		
		do {
			ArrayList<apppacket> packets = new ArrayList<apppacket>();
			ArrayList<Object> pdl = new ArrayList<Object>();
			
			log.info("Server-Waiting for next file packet from client: " + remote_node.displayname);

			Ret r = remote_node.receive(this.ac, packets, pdl, this.v_grouppw);
			
			if (r != null) {
				return r;
			}
			
			log.info("Server-Got next file packet from client: " + remote_node.displayname);
			
			apppacket p = packets.get(0);

			// clientdone ends the loop. It is answered with the serverfileok that syncthesefiles
			// waits for before the roles swap.
			if (p.function.equals("clientdone")) {
				log.debug("Server-Done receiving files, sending ACK saying everything is done to " + remote_node.displayname);
				
				r = sendfileack(remote_node,"serverfileok",null);
				if (r != null) {
					return r;
				}
				
				return null;
			} else if (!p.function.equals("clientfile")) {
				return Ret.r(log,"Bad packet from client waiting for files.");
			}
			
			String relativepath = p.getstring("RP");
			if (relativepath == null)
				return Ret.r(log,"Bad packet (expecting relativepath) from client waiting for files.");
			
			// The path is cleaned and mapped onto our syncpath in the same way
			// serverprocessclientdirrequest does, so incoming files land in the directory that was
			// checked there.
			relativepath = m_filetools.cleanrelativepath(relativepath);
			relativepath = m_filetools.fixrelativepath(relativepath, this.v_syncpath);
			
			String filename = p.getstring("FN");
			
			if (filename == null)
				return Ret.r(log,"Bad packet (expecting filename) from client waiting for files.");
			
			filename = m_filetools.cleanfilename(filename);
			
			Date lastmodified = p.getdate("FD");
			if (lastmodified == null) {
				return Ret.r(log,"Bad packet (expecting file date) from client waiting for files.");
			}
			
			Long filesize = p.getlong8("FS");
			if (filesize == null) {
				return Ret.r(log,"Bad packet (expecting file size) from client waiting for files.");
			}
			
			ArrayList<String> filehash = new ArrayList<String>();
			
			BufferedOutputStream out = null;
			
			
			//## dontdeleteitfile: the intransit file belongs to another transfer, leave it alone.
			boolean dontdeleteitfile = false;
			boolean intransit_deldone = false;
			boolean intransit_rendone = false;
			
			try {
				ArrayList<BufferedOutputStream> filestructs = new ArrayList<BufferedOutputStream>();
				Ret r_vf = validatefile(relativepath, filename, filestructs);
				
				if (r_vf != null) {
					// "dditfile" is the app message validatefile sets only when a fresh intransit
					// file exists. It keeps the finally block below from moving another transfer's
					// intransit file to partial.
					if (r_vf.getappmsg().equals(SyncDefs.DONTDELETEITFILE)) {
						dontdeleteitfile = true;
					}	
					
					log.error("Server-Unable to accept this file, returning err on this file: " + relativepath + filename);
					
					r = sendfileack(remote_node,"serverfileerror",r_vf.geterrmsg());
					if (r != null) {
						return r;
					} else {
						continue;
					}
				}
				
				try {
					out = filestructs.get(0);
					
					log.info("Server-File validated and intransit on our side: " + relativepath + filename);
					
					// This first ok answers the sender's header so it starts streaming. The second
					// ok at the end confirms the file was stored.
					r = sendfileack(remote_node,"serverfileok",null);
					if (r != null) {
						return r;
					}
					
					
					log.info("Server-We will now receive: " + relativepath + filename + ".galnevan_intransit");
					
					//## Writes the incoming data to the intransit file; filehash gets the sender's and our digest.
					r = (new FileTransfer(log, this.ac, this.v_grouppw, m_filetools)).receivefiledata(remote_node, out, filehash, this.v_basepath, relativepath, null);
					if (r != null) {
						continue;
					}
					
					log.info("Server-Completed receive: " + relativepath + filename + ".galnevan_intransit");
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					}
					catch(Throwable e) {
						log.error("Unable to flush and close intransit file, file not received. Error: " + e.getMessage());
					}
				}
				
				String fullpath = this.v_basepath + relativepath + filename;
				String fullpath_intransit = fullpath + ".galnevan_intransit";
				
				
				long len = m_filetools.length(this.v_basepath, relativepath,filename,".galnevan_intransit");

				// The length is checked before the digest. Either mismatch refuses this file with
				// serverfileerror and moves on to the next file.
				if (len != filesize.longValue()) {
					String msg = "File sizes do not match. Sender: " + filesize + " we got: " + len;
					
					log.error(msg);
					
					r = sendfileack(remote_node,"serverfileerror",msg);
					if (r != null) {
						return r;
					} else {
						continue;
					}
				}
				
				//## The first digest is the sender's, the second the one we calculated.
				String senthash = filehash.get(0);
				String challengehash = filehash.get(1);
				

				if (!senthash.equals(challengehash)) {
					String msg = "Hash digests do not match. Sender: " + senthash + " we calculated: " + challengehash;
					log.error(msg);
					
					r = sendfileack(remote_node,"serverfileerror",msg);
					if (r != null) {
						return r;
					} else {
						continue;
					}
				}

				log.info("Server-We successfully recieved file: " + fullpath + " Renaming intransit to real filename.");
				
				// The sender's modification date is passed along with the rename.
				r = FileTransfer.moveintransitoverrealfile(this.log,this.m_filetools,this.v_basepath,relativepath,filename,lastmodified);
				if (r != null) {
					String msg = "Unable to move intransit file to final filename: " + r.geterrmsg();
					log.error(msg);
					
					
					r = sendfileack(remote_node,"serverfileerror",msg);
					if (r != null) {
						return r;
					} else {
						continue;
					}
				}
				

				intransit_rendone = true;
				// Both flags are set only after a successful rename. Until then, every exit counts
				// as an incomplete receive.
				intransit_deldone = true;
				
				log.info("Server-File successfully received " + fullpath + " from " + remote_node.displayname);
				
				m_synctools.writetostatuslog(this.platform, "--> Received file: " + relativepath + filename + " from " + remote_node.displayname);
				
				log.info("Server-Sending file ack for this file: " + fullpath);

				r = sendfileack(remote_node,"serverfileok",null);
				if (r != null) {
					return r;
				}
			} finally {
				//## Unless the file arrived or belongs to another transfer, keep
				//## what we got as a partial file.
				if (!dontdeleteitfile && !intransit_deldone) {
					if (!intransit_rendone) {
						// This runs on every exit from the try, including each continue and early
						// return. Unless the file was renamed or the intransit file belongs to
						// another transfer (dditfile), what arrived is kept as a partial file
						// instead of being left as intransit.
						if (!FileTransfer.moveintransittopartial(log, m_filetools, this.v_basepath, relativepath, filename)) {
							log.error("Unable to move intransit file to partial: " + relativepath + filename);
						}
					} else if (!FileTransfer.removeintransitfile(log, m_filetools, this.v_basepath, relativepath, filename)) {
						log.error("Unable to delete intransit file: " + relativepath + filename);
					}
				}
			}
			
		} while (true);
		

	}
	
	/**
	 * Check whether we can accept this file and open its intransit file for writing.
	 * Errors are returned so they can be passed on to the remote.
	 * @param relativepath the relative directory of the file
	 * @param filename the file name
	 * @param filestructs receives the output stream of the intransit file
	 * @return null if the file can be received, otherwise the error
	 */
	private Ret validatefile(String relativepath, String filename, ArrayList<BufferedOutputStream> filestructs) {
		String path = this.v_basepath + relativepath;
		

		log.debug("validate file, checking path exists: " + this.v_basepath + " " + relativepath);
		
		// The checks run in order: directory exists, is a directory, target is a file, syncin
		// flag, then stale intransit. Each failure returns a Ret whose error text receivesyncfiles
		// forwards to the sender.
		if (!m_filetools.exists(this.v_basepath, relativepath)) {
			return Ret.r(log,"Receiving directory does not exist, can't accept file in path: " + path);
		}
		
		log.debug("validate file, checking path is directory: " + this.v_basepath + " " + relativepath);
		
		if (!m_filetools.isDirectory(this.v_basepath, relativepath)) {
			return Ret.r(log,"Receiving directory is a file, can't accept file in path: " + path);
		}

		String fullpath = this.v_basepath + relativepath + filename;
		
		
		log.debug("validate file, checking file exists: " + filename);


		// An existing target must be a plain file. A missing target is fine, since the rename
		// creates it.
		if (m_filetools.exists(this.v_basepath, relativepath + filename)) {
			if (!m_filetools.isFile(this.v_basepath, relativepath, filename)) {
				return Ret.r(log,"Receiving file exists and is not a file, can't accept file: " + relativepath + filename);
			}
		}

		String syncinfile_rel = Utils.addslash(relativepath) + ".syncin_" + this.v_groupname;
		
		
		
		//## The directory must carry the syncin flag file for this group
		log.debug("validate file, checking if path has syncin set: " + this.v_basepath + " " + syncinfile_rel);
		// A directory accepts files only if it holds the .syncin_<groupname> flag file.
		// serverprocessclientdirrequest creates that file for directories it makes itself.
		if (!m_filetools.exists(this.v_basepath, syncinfile_rel)) {
			return Ret.r(log,"Receiving path is not marked to receive files, can't accept file: " + relativepath + filename);
		}
		
		String intransitfile = fullpath + ".galnevan_intransit";
		String intransitfile_rel = relativepath + filename + ".galnevan_intransit";
		String intransitfile_nodirectory = filename + ".galnevan_intransit";
		
		
		log.debug("validate file, checking if intransit file exists: " + this.v_basepath + " " + intransitfile_rel);
		
		//## An intransit file younger than three days is taken as another transfer in progress;
		//## older ones are removed.
		if (m_filetools.exists(this.v_basepath,intransitfile_rel)) {
			
			GregorianCalendar cutoffdate = new GregorianCalendar();
			// Calendar.add rolls back across month and year boundaries, so the three-day cutoff
			// holds on the first days of a month.
			cutoffdate.add(Calendar.DAY_OF_MONTH, -3);
			GregorianCalendar gfilemod = m_filetools.lastmodified(this.v_basepath, relativepath, intransitfile_nodirectory);
			
			if (gfilemod != null) {
				// An intransit file modified within the last three days counts as a live transfer
				// and the file is refused. Example: modified two days ago is refused; modified
				// four days ago, or with no readable date, is deleted so this transfer can reuse
				// the name.
				if (!gfilemod.before(cutoffdate)) {
					return Ret.r(log,Ret.DEFAULT_ERROR_CODE,SyncDefs.DONTDELETEITFILE,"File is currently being synchronized by somebody else, can't accept file: " + relativepath + filename);
				} else {
					if (!m_filetools.delete(this.v_basepath,relativepath,intransitfile_nodirectory)) {
						return Ret.r(log,"File is currently in use by another process, can't accept file: " + relativepath + filename);
					}
				}
			} else {
				if (!m_filetools.delete(this.v_basepath,relativepath,intransitfile_nodirectory)) {
					return Ret.r(log,"File is currently in use by another process, can't accept file: " + relativepath + filename);
				}
			}
		}

		try {
			log.debug("validate file, getting outputstream: " + this.v_basepath + " " + relativepath + " " + filename + " " + ".galnevan_intransit");
			
			// A new intransit file is opened here, and receivesyncfiles closes it. The real file
			// is not touched until the rename after the checks pass.
			OutputStream out = m_filetools.getoutputstream(this.v_basepath, relativepath, filename, ".galnevan_intransit");
			
			filestructs.add(new BufferedOutputStream(out));
		}
		catch(Throwable t) {
			return Ret.r(log,"Unable to create intransit file (" + intransitfile + ") for writing: " + t.getMessage());
		}
		
		log.debug("validate file, finished.");
		
		return null;
	}
	
	/**
	 * Send a file ok or file error packet to the remote
	 * @param remote {@link net.galnevan.node}
	 * @param function the packet function, such as serverfileok or serverfileerror
	 * @param msg error message, may be null
	 * @return {@link io.utils.Ret}
	 */
	private Ret sendfileack(node remote, String function, String msg) {
		apppacket p = new apppacket(this.log, this.v_grouppw);
		p.function = function;
		p.add("groupname",this.v_groupname);
		// A null message is allowed, and ok acks pass null.
		p.add("SE_FILESYSTEM",Utils.safetrim(msg));
		
		Ret r = remote.send(this.ac, p, null);
		if (r != null) {
			return r;
		}
		
		return null;
	}
	
	private Ret deletefilesduefordeletion(HashSet<String> pendingdeletes) {
		// An empty set returns without logging anything.
		if (pendingdeletes.size() == 0) {
			return null;
		}
		
		log.info("Physically deleting old files marked for delete:");
		for (String f: pendingdeletes) {
			File tmp = new File(f);
			// A failed delete is only logged. The method returns null whether or not any delete
			// fails.
			boolean bdel = Utils.delete(tmp);
			log.info( f + (bdel ? ": success" : ": failed"));
			
			if (bdel) {
				m_synctools.writetostatuslog(this.platform, "Deleted file: " + f );
			}
		}
		return null;
	}
}
