/*
 * Moves one file over an already open node connection as a strict lock-step exchange of apppacket
 * messages, with clientfiletransfersend on the sending side and serverfiletransferreceive on the
 * receiving side. The sender announces the name and size and waits for a go-ahead. sendfiledata
 * then runs the recovery exchange, in which the receiver compares block hashes against a partial
 * file left by an earlier failed receive, and streams the remaining blocks one acknowledgement at
 * a time. The receiver writes into a file with the INTRANSIT suffix, checks size and hash, renames
 * it over the real file and sends a final ack; on failure the intransit data is renamed to the
 * PARTIAL suffix for the next attempt. Both sides must send and receive in exactly mirrored order,
 * since each step reads only the first packet received.
 */
package net.galnevan.tools;

import io.utils.FileTools;
import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import net.galnevan.AppConnection;
import net.galnevan.C;
import net.galnevan.apppacket;
import net.galnevan.node;
import net.galnevan.zutils;

/**
 * The fields are set once by the constructor and shared by every transfer method, so one instance
 * serves one connection and group password.
 */
public class FileTransfer
{
	private IOLogger log;
	/**
	 * Group password handed to every apppacket and node.receive call; both ends must use the same
	 * value for packets to be read.
	 */
	private String grouppw;
	/**
	 * Connection passed to each node.send and node.receive.
	 */
	private AppConnection ac;
	/**
	 * File system access; every path is given relative to a base directory argument.
	 */
	private FileTools m_ft;

	// intransit indicates file is being written; partial holds the data of an
	// interrupted transfer so a later send of the same file can recover from it.
	public static final String INTRANSIT = ".galnevan_intransit";
	public static final String PARTIAL = ".galnevan_partial";

	/** 
	 * packet key carrying the error message of a failed transfer.
	 */
	public static final String SYNCERROR_FILESYSTEM_ERROR = "SE_FILESYSTEM";

	/**
	 * Sender commands: DATA carries one block in the packet blob, DATA_END carries the hash,
	 * DATA_ERROR reports an exception while sending, and DATA_OK is the receiver's per-block
	 * acknowledgement.
	 */
	public static final String CMD_CLIENT_SEND_FILE_ERROR = "clientfilesenderror";
	public static final String CMD_CLIENT_SEND_FILE_DATA = "clientfiledata";
	public static final String CMD_CLIENT_SEND_FILE_DATA_OK = "clientfiledataok";
	public static final String CMD_CLIENT_SEND_FILE_DATA_ERROR = "clientfiledataerror";
	public static final String CMD_CLIENT_SEND_FILE_DATA_END = "clientfiledataend";

	/**
	 * Receiver replies; SEND_FILE_ERROR is sent both when a file is refused and when
	 * receivefiledata's exchange ends early, and FILE_DATA_ERROR when an exception interrupts
	 * receiving.
	 */
	public static final String RESP_SERVER_SEND_FILE_ERROR = "serverfileerror";
	public static final String RESP_SERVER_FILE_DATA_OK = "serverfiledataok";
	public static final String RESP_SERVER_FILE_DATA_ERROR = "serverfiledataerror";

	/**
	 * Opening request carrying FILENAME and FILESIZE, and the receiver's go-ahead; the same OK is
	 * sent again as the final receipt once the file is in place.
	 */
	public static final String CMD_CLIENT_SEND_FILE = "clientfile";
	public static final String RESP_SERVER_SEND_FILE_OK = "serverfileok";

	/**
	 * Recovery exchange: the check request names the file, the receiver answers YES or NO, and
	 * each RECOVERY_DATA hash from the sender is answered with OK or MISMATCH.
	 */
	public static final String CMD_CLIENT_SEND_FILE_RECOVERY_CHECK = "recoverycheck";
	public static final String PARAM_RECOVERY_FILENAME = "recoveryfilename";
	public static final String CMD_CLIENT_SEND_FILE_RECOVERY_YES = "recoveryresponseyes";
	public static final String CMD_CLIENT_SEND_FILE_RECOVERY_NO = "recoveryresponseno";
	public static final String CMD_CLIENT_SEND_RECOVERY_DATA = "recoverydata";
	public static final String RESP_SERVER_RECOVERY_DATA_OK = "recoverydataok";
	public static final String RESP_SERVER_RECOVERY_DATA_MISMATCH = "recoverydatamismatch";

	/**
	 * PACKET_SIZE gives the byte count a recovery hash covers; RECOVERY_END tells the receiver the
	 * sender has no more blocks to compare.
	 */
	public static final String PACKET_SIZE = "packetsize";
	public static final String CMD_CLIENT_SEND_FILE_RECOVERY_END = "recoveryclientend";
	
	/**
	 * Packet keys; the MD5 key carries the string zutils.getmd5hash makes from a SHA-1 digest.
	 */
	public static final String MD5 = "M5";
	public static final String FILENAME = "FN";
	public static final String FILESIZE = "FS";
	
	// map variables that can be used to identify the individual fields in the get file info map.
	public static final String FILENAMEKEY = "filename";
	public static final String FULLPATHNAMEKEY = "fullpath";
	public static final String FILESIZEEKEY = "filesize";

	/**
	 * Only stores its collaborators; nothing is opened or sent until a transfer method is called.
	 */
	public FileTransfer(IOLogger log, AppConnection ac, String grouppw, FileTools ft)
	{
		this.log = log;
		this.grouppw = grouppw;
		this.ac = ac;
		m_ft = ft;
	}

	/**
	 * Sends sendingdir + filehandle below basedirectory, returning null on success or a Ret for
	 * the first failure. Local checks that fail before anything has been sent report the error
	 * with clientsendbadresponse, because the receiver is waiting for a first packet; later
	 * failures just return. The size is read before streaming, so a file that changes during the
	 * send shows up as a size or hash mismatch at the receiver.
	 */
	public Ret clientfiletransfersend(node node, String basedirectory, String sendingdir, String filehandle)
	{
		// Plain concatenation; no separator is added between sendingdir and filehandle here.
		String filename = sendingdir + filehandle;

		if (!m_ft.exists(basedirectory, filename))
			return clientsendbadresponse(node,
					Ret.r(log, 
							Ret.DEFAULT_ERROR_CODE,
							"File does not exist to send.", 
							"File does not exist to send."));

		if (!m_ft.isFile(basedirectory, sendingdir, filehandle))
			return clientsendbadresponse(
					node, Ret.r(log, 
							Ret.DEFAULT_ERROR_CODE,
							"Pathname name doesn't point to file.", 
							"Can't send a non-file."));

		// The buffer is TRANSFER_BUFFER_SIZE bytes, the same figure gorecoveryclient uses as its
		// block size and mark limit, so a reset after a mismatched block stays within what was
		// marked.
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(m_ft.getinputstream(basedirectory, sendingdir, filehandle, ""),
					C.getint(C.TRANSFER_BUFFER_SIZE));
		}
		catch (Throwable e)
		{
			return clientsendbadresponse(node,
					Ret.r(log, 
							Ret.DEFAULT_ERROR_CODE,
							"Unable to read file to send",
							"Error opening file: " + e.getMessage()));
		}

		try
		{
			apppacket packet = new apppacket(log, grouppw);
			packet.function = CMD_CLIENT_SEND_FILE;
			packet.add(FILENAME, filehandle);
			packet.add(FILESIZE, m_ft.length(basedirectory, sendingdir, filehandle, ""));
			// Only filehandle goes as the name; the receiver may replace it with its own tentative
			// name.
			Ret ret = node.send(ac, packet, null);
			if (ret != null)
				return ret;

			ArrayList<apppacket> apppackets = new ArrayList<apppacket>();
			ArrayList<Boolean> forceddeliveries = new ArrayList<Boolean>();
			ret = node.receive(ac, apppackets, forceddeliveries, grouppw);
			if (ret != null)
				return ret;

			// The receiver answers the announcement with OK, or with SEND_FILE_ERROR carrying its
			// reason under SYNCERROR_FILESYSTEM_ERROR.
			packet = apppackets.get(0);
			if (packet.function.equals(RESP_SERVER_SEND_FILE_ERROR))
			{
				String err = packet.getstringn(SYNCERROR_FILESYSTEM_ERROR);
				return Ret.r(
						log, 
						Ret.DEFAULT_ERROR_CODE,
						"Recipient can't accept this file:" + err,
						"Server end says they can't accept this file. Error: " + err);
			}
			else if (packet.function.equals(RESP_SERVER_SEND_FILE_OK))
			{
				// sendfiledata runs recovery, then the data blocks and the end packet; whatever it
				// returns, the finally below closes the stream.
				ret = sendfiledata(node, in, filehandle);
				if (ret != null)
					return ret;
			}
			else
			{
				String msg = "Bad packet from server (" + packet.function
						+ ") trying to send file: " + filehandle;
				return Ret.r(log, Ret.DEFAULT_ERROR_CODE, msg, msg);
			}

		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException ioe)
			{
				// A close failure is only logged, since all data has already been read or the
				// transfer has already failed.
				log.error("Unable to close file: " + filehandle + " Error: " + ioe.getMessage());
			}
		}

		// The receiver sends this final OK only after its size, hash and rename steps pass, and
		// otherwise sends SEND_FILE_ERROR with the reason.
		log.info("Waiting for server to ack receipt of file.");

		ArrayList<apppacket> apppackets = new ArrayList<apppacket>();
		ArrayList<Boolean> forceddeliveries = new ArrayList<Boolean>();
		Ret ret = node.receive(ac, apppackets, forceddeliveries, grouppw);
		if (ret != null)
			return ret;

		apppacket packet = apppackets.get(0);
		if (packet.function.equals(RESP_SERVER_SEND_FILE_ERROR))
		{
			String err = packet.getstringn(SYNCERROR_FILESYSTEM_ERROR);
			String msg = "Server says they can't accept this file. Error: " + err;
			return Ret.r(log, Ret.DEFAULT_ERROR_CODE, msg, msg);
		}

		if (!packet.function.equals(RESP_SERVER_SEND_FILE_OK))
		{
			String msg = "Protocol failure, didn't get acknowledgement that the server received the file.";
			return Ret.r(log, Ret.DEFAULT_ERROR_CODE, msg, msg);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Reports a local failure to the receiver as CMD_CLIENT_SEND_FILE_ERROR carrying the app
	 * message of ret, and returns ret unchanged; whether that report could be sent is ignored.
	 */
	private Ret clientsendbadresponse(node node, Ret ret)
	{
		sendfileack(node, CMD_CLIENT_SEND_FILE_ERROR, ret.getappmsg());
		return ret;
	}

	// the sender is told the reason, which validatefile gives only as the error message.
	private Ret serversendbadresponse(node node, Ret ret)
	{
		// The result of sending the error packet is ignored; the caller always gets the original
		// ret back.
		sendfileack(node, RESP_SERVER_SEND_FILE_ERROR, ret.geterrmsg());
		return ret;
	}

	/**
	 * Receives one file from the client into an intransit file, checks its size
	 * and hash against what the sender reported and moves it over the real file.
	 * Data of an earlier interrupted transfer kept in a partial file is recovered
	 * first. If anything fails, the intransit file is kept as the partial file.
	 */
	public Ret serverfiletransferreceive(node node, String basedirectory, String tentativedirectory, 
	        String tentativefile, boolean overwrite)
	{
		// Ensures a trailing slash, because the directory is joined to the file name by plain
		// concatenation below.
		tentativedirectory = Utils.addslash(tentativedirectory);
		log.info("File transfer server-Waiting for file information packet from client: " + node.displayname);
		ArrayList<apppacket> apppackets = new ArrayList<apppacket>();
		ArrayList<Boolean> forceddeliveries = new ArrayList<Boolean>();
		// The first packet is either the sender's announcement or its report that it could not
		// start.
		Ret ret = node.receive(ac, apppackets, forceddeliveries, grouppw);
		if (ret != null)
			return ret;

		apppacket packet = apppackets.get(0);

		log.info("File transfer server-Got file information packet from client: " + packet.toString());

		if (packet.function.equals(CMD_CLIENT_SEND_FILE_ERROR))
		{
			String err = packet.getstringn(SYNCERROR_FILESYSTEM_ERROR);
			String msg = "Sender was unable to send the file. Error: " + err;
			return serversendbadresponse(node, Ret.r(log, Ret.DEFAULT_ERROR_CODE, msg, msg));
		}
		if (!packet.function.equals(CMD_CLIENT_SEND_FILE))
			return serversendbadresponse(node,
					Ret.r(log, "Bad packet from client waiting for file information."));

		String clientFilename = packet.getstringn(FILENAME);
		// A non-null tentativefile replaces the sender's name; either way the name is cleaned and
		// trimmed, and an empty result is refused.
		String filename = tentativefile;
		if (filename == null)
			filename = clientFilename;
		filename = Utils.safetrim(m_ft.cleanfilename(filename));
		if (filename.length() == 0)
			return serversendbadresponse(node, 
					Ret.r(log, 
							Ret.DEFAULT_ERROR_CODE,
							"No filename was sent to store the file with.", 
							"No filename was sent to store the file with."));

		// A missing FILESIZE comes back as Utils.badstring; negative sizes are refused too, so
		// filesize is at least 0 from here on.
		long filesize = Utils.safelong(packet.getlong8(FILESIZE));
		if (filesize == Utils.badstring)
			return serversendbadresponse(node, Ret.r(log, 
			        Ret.DEFAULT_ERROR_CODE,
			        "No file size was sent in the file info packet.", 
					"No file size was sent in the file info packet."));
		if (filesize < 0L)
			return serversendbadresponse(node,
					Ret.r(log, 
					        Ret.DEFAULT_ERROR_CODE,
					        "The file size is invalid.",                           
					        "The file size is invalid."));

		// Filled by receivefiledata: index 0 holds the sender's hash and index 1 our own.
		ArrayList<String> hashes = new ArrayList<String>();
		BufferedOutputStream out = null;
		// Cleared only after the rename succeeds; while it is true, the outer finally turns
		// whatever intransit data exists into the partial file on every return.
		boolean movepartial = true;
		try
		{
			ArrayList<BufferedOutputStream> outs = new ArrayList<BufferedOutputStream>();
			// validatefile hands back the opened intransit stream as the only element of outs.
			ret = validatefile(basedirectory, tentativedirectory, filename, outs, overwrite);
			if (ret != null)
			{
				log.error("File transfer server-Unable to accept this file, returning err to client for: " + 
				        basedirectory + " " + tentativedirectory + " " + filename);
				return serversendbadresponse(node, ret);
			}
			try
			{
				out = outs.get(0);
				log.info("File transfer server-File cleared to write intransit on our side: " + 
				        basedirectory + " " + tentativedirectory + filename);
				// The go-ahead goes out only once the intransit file is open; the sender then
				// starts the recovery exchange.
				sendfileack(node, RESP_SERVER_SEND_FILE_OK, null);
				log.info("File transfer server-We will now receive: " + 
				        basedirectory + " " + tentativedirectory + filename + INTRANSIT);
				// tentativefile is passed on rather than the cleaned filename;
				// checkforpartialfileserver falls back to the name in the sender's recovery
				// request when it is null or blank, and cleans the name itself.
				ret = receivefiledata(node, out, hashes, basedirectory, 
				            tentativedirectory, tentativefile);
				if (ret != null)
					return ret;
				log.info("File transfer server-Completed receive: " + basedirectory + " " + 
				            tentativedirectory + filename + INTRANSIT);
			}
			finally
			{
				try
				{
					// Closing before the length is read lets buffered bytes reach the file; a
					// close failure aborts the receive.
					if (out != null)
						out.close();
				}
				catch (Throwable e)
				{
					return serversendbadresponse(node, Ret.r(log, "File transfer server-Unable to flush and close intransit file, file not received. Error: " + 
					           e.getMessage()));
				}
			}

			String pathfilename = tentativedirectory + filename;
			// Example: a sender that announced 1000 bytes but whose blocks total 900 fails here,
			// and the 900 bytes are kept as the partial file.
			long receivedsize = m_ft.length(basedirectory, tentativedirectory, filename, INTRANSIT);
			if (receivedsize != filesize)
			{
				String msg = "File sizes do not match. Sender: " + filesize + " we got: " + receivedsize;
				return serversendbadresponse(node, Ret.r(log, Ret.DEFAULT_ERROR_CODE, msg, msg));
			}
			// Both entries exist here, because receivefiledata returns null only after adding
			// them.
			String shashsender = hashes.get(0);
			String shashreceiver = hashes.get(1);
			if (!shashsender.equals(shashreceiver))
			{
				String msg = "Hash digests do not match. Sender: "
						+ shashsender + " we calculated: " + shashreceiver;
				return serversendbadresponse(node,
						Ret.r(log, Ret.DEFAULT_ERROR_CODE, msg, msg));
			}
			// size and hash match, the file is good.
			log.info("File transfer server-We successfully recieved file: " + pathfilename + " Renaming intransit to real filename.");
			// The real file is stamped with the receiver's current time, not the sender's modified
			// time.
			Date dt = new Date();  
			
			ret = moveintransitoverrealfile(log, m_ft, basedirectory, tentativedirectory, filename, dt);
			if (ret != null)
			{
				String err = "Unable to move intransit file to final filename: " + ret.geterrmsg();
				return serversendbadresponse(node, 
				        Ret.r(log, 
				                Ret.DEFAULT_ERROR_CODE,
				                err, 
				                err));
			}

			movepartial = false;
			log.info("File transfer server-File successfully received " + pathfilename + " from " + node.displayname);
			log.info("File transfer server-Sending file ack for this file: " + pathfilename);
			// This second OK is the final receipt the sender waits for after its data.
			sendfileack(node, RESP_SERVER_SEND_FILE_OK, null);
			return null;
		}
		finally
		{
			// on any failure keep the intransit data as the partial file so a
			// retry of the same file can recover from it.
			if (movepartial)
			{
				// A failed rename is only logged; the Ret already chosen is still returned.
				if (!moveintransittopartial(log, m_ft, basedirectory, tentativedirectory, filename))
					log.error("Unable to move intransit file to partial: " + basedirectory + " " + 
				               tentativedirectory + filename);
			}
		}
	}

	/**
	 * sends the file ack/error response packet.
	 */
	public Ret sendfileack(node node, String command, String errmsg)
	{
		// Builds a packet with the given command and the trimmed errmsg under
		// SYNCERROR_FILESYSTEM_ERROR, and returns node.send's result.
		apppacket am = new apppacket(log, grouppw);
		am.function = command;
		am.add(SYNCERROR_FILESYSTEM_ERROR, Utils.safetrim(errmsg));
		Ret ret = node.send(ac, am, null);
		if (ret != null)
			return ret;
		else
			return null;
	}

	// checks the receiving directory and file, then opens the INTRANSIT file for
	// writing. An existing real file is not deleted here.
	private Ret validatefile(String basedirectory, String tentativedirectory, String filename, ArrayList<BufferedOutputStream> outs, boolean overwrite)
	{
		// These refusals carry their text as the error message, which serversendbadresponse sends
		// to the sender.
		if (!m_ft.exists(basedirectory, tentativedirectory))
			return Ret.r(log, "Receiving directory does not exist, can't accept file in path: " + 
			    tentativedirectory);
		if (!m_ft.isDirectory(basedirectory, tentativedirectory))
			return Ret.r(log, "Receiving directory is a file, can't accept file in path: " + 
			    tentativedirectory);
		String pathfilename = tentativedirectory + filename;
		// An existing target must be a regular file and is accepted only when overwrite is true;
		// it stays in place until moveintransitoverrealfile replaces it.
		if (m_ft.exists(basedirectory, pathfilename))
		{
			if (!m_ft.isFile(basedirectory, tentativedirectory, filename))
				return Ret.r(log, "Receiving file exists and is not a file, can't accept file: " + 
				        tentativedirectory + filename);
			if (!overwrite)
			{
				return Ret.r(
				        log, "Receiving file exists and I can't overwrite it: " + tentativedirectory + filename);
			}
		}
		String intransitfile = pathfilename + INTRANSIT;
		try
		{
			// On success the one stream is added to outs, and the caller owns closing it.
			BufferedOutputStream out = new BufferedOutputStream(m_ft.getoutputstream(basedirectory, tentativedirectory, filename, INTRANSIT));
			outs.add(out);
		}
		catch (Throwable ex)
		{
			return Ret.r(log, "Unable to create intransit file (" + 
			            intransitfile + ") for writing: " + ex.getMessage());
		}
		return null;
	}

	/**
	 * Renames name+INTRANSIT in path to name+PARTIAL and returns whether the rename succeeded.
	 */
	public static boolean moveintransittopartial(IOLogger logbuff, FileTools ft, 
	        String basedirectory, String path, String filename)
	{
		return movefiletopartial(logbuff, ft, basedirectory, path, filename, INTRANSIT);
	}

	/**
	 * Renames filename+suffix in path to filename+PARTIAL, deleting any older partial first so the
	 * rename has no existing target; for example, filename "a.txt" with INTRANSIT moves
	 * "a.txt.galnevan_intransit" to "a.txt.galnevan_partial".
	 */
	public static boolean movefiletopartial(IOLogger logbuff, FileTools ft, String basedirectory, 
	                    String path, String filename, String suffix)
	{
		String partialfilename = FileTransfer.getpartialname(filename);
		String fullfilename = filename + suffix;
		logbuff.debug("Moving " + fullfilename + " to " + partialfilename);
		String pathpartialfilename = path + partialfilename;
		if (ft.exists(basedirectory, pathpartialfilename))
		{
			logbuff.debug("First deleting existing " + pathpartialfilename);
			// The delete result is not checked; the rename result decides what is returned.
			ft.delete(basedirectory, path, partialfilename);
		}
		return ft.renameTo(basedirectory, path, fullfilename, partialfilename);
	}

	/**
	 * Appends PARTIAL, so getpartialname("") yields the suffix alone.
	 */
	public static String getpartialname(String filename)	
	{
		return filename + PARTIAL;
	}

	/**
	 * Deletes filename+INTRANSIT when present and returns the delete result; it returns true when
	 * there is nothing to delete.
	 */
	public static boolean removeintransitfile(IOLogger logbuff, FileTools ft, 
	                    String basedirectory, String path, String filename)
	{
		String fullfilename = filename + FileTransfer.INTRANSIT;
		if (ft.exists(basedirectory, fullfilename))
		{
			logbuff.debug("First deleting existing " + fullfilename);
			return ft.delete(basedirectory, path, fullfilename);
		} 
		return true;
	}

	/**
	 * Replaces path+filename with its intransit file and stamps it with d. Only a failed rename is
	 * returned as an error; a failed delete of the old file or a failed time stamp is just logged.
	 */
	public static Ret moveintransitoverrealfile(IOLogger logbuff, FileTools ft, String basedirectory, 
	                                                String path, String filename, Date d)
	{
		logbuff.debug("Moving intransit file to real file.");
		String pathfilename = path + filename;
		String intransitfilename = filename + INTRANSIT;
		if (ft.exists(basedirectory, pathfilename))
		{
			logbuff.debug("Deleting old real file: " + filename);
			if (!ft.delete(basedirectory, path, filename))
				logbuff.error("Unable to delete file.");
		}
		logbuff.debug("Renaming " + intransitfilename + " to " + filename);
		if (!ft.renameTo(basedirectory, path, intransitfilename, filename))
			return Ret.r(logbuff, "Unable to rename file.");
		logbuff.debug("Setting last modified time to: " + d.getTime());
		if (!ft.setlastmodified(basedirectory, path, filename, d.getTime()))
		{
			logbuff.error("Unable to set received file date stamp. It will appear to be newer than the senders version.");
		}
		// The stored time is read back and compared with d; a null read counts as 0, and any
		// difference is logged, never returned.
		GregorianCalendar g = ft.lastmodified(basedirectory, path, filename);
		long h = 0;
		if (g != null)
		{
			h = g.getTimeInMillis();
		}
		logbuff.debug("last modfied on the file:      " + h);
		if (h != d.getTime())
			logbuff.error("last modfied does not match what we set it to delta is: " + Math.abs(h - d.getTime()));
		
		return null;
	}

	/**
	 * First skips the data the receiver already holds in a matching partial
	 * file, then sends the rest of the file in blocks, each acknowledged by the
	 * receiver, and finishes with the hash of the whole file.
	 */
	public Ret sendfiledata(node node, BufferedInputStream in, String filename)
	{
		// Recovery leaves the stream just after the last block the receiver accepted, so the loop
		// below sends only the rest.
		Ret ret = gorecoveryclient(node, in, filename);
		if (ret != null) return ret;

		try
		{
			// This digest covers only the blocks sent in the loop below, the same span the
			// receiver hashes, because both digests are created after recovery.
			MessageDigest digest = MessageDigest.getInstance("SHA-1");

			// the block size shrinks when an ack takes too long and grows otherwise.
			int buffersize = C.getint(C.INITIAL_TRANSFER_BUFFER_SIZE);
			// The block size starts at INITIAL_TRANSFER_BUFFER_SIZE and is recomputed after every
			// acknowledged block.
			while (true)
			{
				log.debug("allocating transfer buffer size: " + buffersize);
				// A fresh array on each pass, sized by the current buffersize.
				byte[] bytes = new byte[buffersize];
				int bytesread = in.read(bytes);
				if (bytesread == -1)
					break;

				log.debug("read " + bytesread + " bytes from file.");
				digest.update(bytes, 0, bytesread);
				apppacket datapacket = new apppacket(log, grouppw);
				datapacket.function = CMD_CLIENT_SEND_FILE_DATA;
				// copyOfRange trims the blob to the bytes actually read, so a short last block
				// carries no padding.
				datapacket.blob = Arrays.copyOfRange(bytes, 0, bytesread);
				// grstart marks the start of the send-and-ack round trip that decides the next
				// block size.
				GregorianCalendar grstart = new GregorianCalendar();
				log.debug("sendfiledata sending block of file data: " + bytesread + " bytes.");
				ret = node.send(ac, datapacket, null);
				if (ret != null)
				{
					return ret;
				}
				log.debug("sendfiledata awaiting ack for packet of " + bytesread + " bytes.");
				ArrayList<apppacket> packets = new ArrayList<apppacket>();
				ArrayList<Boolean> isforced = new ArrayList<Boolean>();
				ret = node.receive(ac, packets, isforced, grouppw);
				if (ret != null)
					return ret;
				apppacket ack = packets.get(0);
				if (ack.function.equals(CMD_CLIENT_SEND_FILE_DATA_OK))
				{
					// Example: with buffersize 8192, a round trip that zutils.timedout reports
					// past the limit of 5 makes the next block 4096, never under
					// MIN_TRANSFER_BUFFER_SIZE; otherwise it becomes 16384, never over
					// MAX_TRANSFER_BUFFER_SIZE.
					if (zutils.timedout(grstart, 5))
					{
						buffersize /= 2;
						if (buffersize < C.getint(C.MIN_TRANSFER_BUFFER_SIZE))
							buffersize = C.getint(C.MIN_TRANSFER_BUFFER_SIZE);
						log.debug("shrinking transfer packet size to: " + buffersize);
					} else {
						buffersize *= 2;
						if (buffersize > C.getint(C.MAX_TRANSFER_BUFFER_SIZE))
							buffersize = C.getint(C.MAX_TRANSFER_BUFFER_SIZE);
						log.debug("growing transfer packet size to: " + buffersize);
					}
				}
				else
				{
					// Any other reply, including the receiver's SEND_FILE_ERROR, ends the send.
					return Ret.r(
							log, "Bad response in protocol transfer, packet response was not ok: "
									+ ack.function);
				}
			}

			// whole file sent, finish with the hash of all data
			apppacket packet = new apppacket(log, grouppw);
			// The end packet carries no blob; the receiver compares the hash only after closing
			// the file and checking its length.
			packet.function = CMD_CLIENT_SEND_FILE_DATA_END;
			packet.add(MD5, zutils.getmd5hash(digest));
			ret = node.send(ac, packet, null);
			if (ret != null)
				return ret;
			return null;
		}
		catch (Throwable ex)
		{
			log.error("Exception trying to send file, cause: " + Utils.getcause(ex) + 
			                " stacktrace: " + Utils.getstacktrace(ex));
			// An exception is reported with DATA_ERROR and its message; if that packet cannot be
			// sent, the send failure is returned instead.
			apppacket packet = new apppacket(log, grouppw);
			packet.function = CMD_CLIENT_SEND_FILE_DATA_ERROR;
			packet.add(SYNCERROR_FILESYSTEM_ERROR, ex.getMessage());
			ret = node.send(ac, packet, null);
			if (ret != null)
				return ret;
			else
				return Ret.r(log, "Unable to send file data: " + ex.getMessage());
		}
	}

	/**
	 * Recovers matching data from a partial file first, then receives the file
	 * data blocks, writes them to the intransit file and acknowledges each one.
	 * On the end packet the sender's hash and then our own are added to hashes.
	 */
	public Ret receivefiledata(node node, BufferedOutputStream out, ArrayList<String> hashes, String basedirectory, String tentativepath, String tentativefilename)
	{
	    // Decides whether the finally sends SEND_FILE_ERROR; it is set only on the end packet and
	    // in the catch, which sends its own error packet.
	    boolean errorFree = false;
		// A recovery failure returns before the try, so the finally sends no error packet for it.
		Ret ret = gorecoveryserver(node, out, basedirectory, tentativepath, tentativefilename);
		if (ret != null)
		    return ret;

		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");

			while (true)
			{
				log.debug("receivefiledata awaiting packet of file data.");
				ArrayList<apppacket> packets = new ArrayList<apppacket>();
				ArrayList<Boolean> isforced = new ArrayList<Boolean>();
				ret = node.receive(ac, packets, isforced, grouppw);
				if (ret != null)
					return ret;
				apppacket packet = packets.get(0);
				// The sender hit an exception and gave up; its message arrives under
				// SYNCERROR_FILESYSTEM_ERROR.
				if (packet.function.equals(CMD_CLIENT_SEND_FILE_DATA_ERROR))
				{
					String err = packet.getstringn(SYNCERROR_FILESYSTEM_ERROR);
					return Ret.r(
							log, "Sender was unable to complete sending the file. Error: "
									+ err);
				}
				else if (packet.function.equals(CMD_CLIENT_SEND_FILE_DATA_END))
				{
					log.info("Got end of data packet. Done receiving data.");
					errorFree = true;
					// The sender's hash goes first and ours second, the order
					// serverfiletransferreceive reads them in.
					String senderhash = packet.getstringn(MD5);
					log.info("Got end of file packet. MD5 is: " + senderhash);
					hashes.add(senderhash);
					// Covers only the blocks received in this loop, the same span the sender
					// hashed after recovery.
					String ourhash = zutils.getmd5hash(digest);
					hashes.add(ourhash);
					log.info("Sender MD5 is: " + ourhash);
					return null;
				}
				else if (packet.function.equals(CMD_CLIENT_SEND_FILE_DATA))
				{
					// A data packet without a blob ends the transfer rather than writing nothing.
					if (packet.blob == null)
					{
						return Ret.r(
								log, "Bad packet from sender. No data.");
					}
					else
					{
						log.debug("receivefiledata got packet of file data " + packet.blob.length + " bytes long.");
						digest.update(packet.blob, 0, packet.blob.length);
						// The digest is updated before the write, so both always cover the same
						// bytes.
						out.write(packet.blob);
						// the data is not synced to disk before the ack is sent
						log.debug("receivefiledata sending ack for file data " + packet.blob.length + " bytes long.");
						// This ack lets the sender read and send its next block; it reuses the
						// sender's DATA_OK command name.
						apppacket ack = new apppacket(log, grouppw);
						ack.function = CMD_CLIENT_SEND_FILE_DATA_OK;
						ret = node.send(ac, ack, null);
						if (ret != null)
							return ret;
					}
				}
				else
				{
					// Any unexpected command ends the exchange, and the finally tells the sender
					// to stop.
					return Ret.r(log,
							"Bad packet from sender. Expected: " + CMD_CLIENT_SEND_FILE_DATA);
				}
			}

		}
		catch (Throwable ex)
		{
			// The exception message goes to the sender as FILE_DATA_ERROR, and errorFree stops a
			// second error packet from the finally.
			apppacket packet = new apppacket(log, grouppw);
			packet.function = RESP_SERVER_FILE_DATA_ERROR;
			packet.add(SYNCERROR_FILESYSTEM_ERROR, ex.getMessage());
			errorFree = true;
			ret = node.send(ac, packet, null);
			if (ret != null)
				return ret;
			else
				return Ret.r(log, "Unable to receive file data: " + ex.getMessage());
		}
		finally
		{
		    // if something went wrong before we received the entire file, notify the client
		    //  to stop sending data
			if (!errorFree)
			{
				// Covers failed receives and sends, the sender's DATA_ERROR, a missing blob and
				// unknown commands; the result of this send is ignored.
				apppacket packet = new apppacket(log, grouppw);
				packet.function = RESP_SERVER_SEND_FILE_ERROR;
				packet.add(SYNCERROR_FILESYSTEM_ERROR, "protocol synchronization.");
				node.send(ac, packet, null);
			}
		}
	}

	/**
	 * Sender half of recovery. For each block read, it sends the hash and size and waits: OK moves
	 * the mark past the block, and MISMATCH resets the stream to the start of that block so normal
	 * transfer resends it. It returns null both on mismatch and when the file runs out.
	 */
	private Ret gorecoveryclient(node node, BufferedInputStream in, 
	                     String filename)
	{
		ArrayList<Boolean> doesexist = new ArrayList<Boolean>();
		Ret ret = checkforpartialfileclient(node, filename, doesexist);
		if (ret != null)
		{
			return ret;
		}
		// With no partial file on the receiver, the stream is untouched and normal transfer starts
		// from byte 0.
		if (!doesexist.get(0))
		{
			return null;
		}
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			int i = 0;

			// Block size and mark limit are both TRANSFER_BUFFER_SIZE, so one read never exceeds
			// the mark limit and reset stays valid.
			byte[] bytes = new byte[C.getint(C.TRANSFER_BUFFER_SIZE)];
			in.mark(C.getint(C.TRANSFER_BUFFER_SIZE));
			while ((i = in.read(bytes)) != -1)
			{
				digest.update(bytes, 0, i);
				apppacket packet = new apppacket(log, grouppw);
				packet.function = CMD_CLIENT_SEND_RECOVERY_DATA;
				// The hash is taken from the digest after this block's update, the same way the
				// receiver hashes its partial data.
				String hash = zutils.getmd5hash(digest);
				packet.add(MD5, hash);
				// The size lets the receiver read exactly as many partial bytes as this hash
				// covers.
				packet.add(PACKET_SIZE, i);

				log.debug("recoveryclient sending hash of file data: " + i + " bytes, hash: " + hash);
				ret = node.send(ac, packet, null);
				if (ret != null)
				{
					return ret;
				}
				log.debug("recoveryclient awaiting md5 ack or mismatch for packet of " + i + " bytes.");
				ArrayList<apppacket> packets = new ArrayList<apppacket>();
				ArrayList<Boolean> isforced = new ArrayList<Boolean>();
				ret = node.receive(ac, packets, isforced, grouppw);
				if (ret != null)
				{
					return ret;
				}
				apppacket response = packets.get(0);
				if (response.function.equals(RESP_SERVER_RECOVERY_DATA_OK))
				{
					log.debug("Got recovery ok for this packet, going to next packet.");
					in.mark(C.getint(C.TRANSFER_BUFFER_SIZE));
				}
				else if (response.function.equals(RESP_SERVER_RECOVERY_DATA_MISMATCH))
				{
					in.reset();
					log.debug("Got recovery mismatch for this packet, ending recovery, starting transfer.");
					return null;
				}
				else
				{
					return Ret.r(
							log,
							"Bad response in recovery protocol transfer, packet response was not ok or mismatch: "
									+ response.function);
				}
			}
			// Every block matched: RECOVERY_END stops the receiver's comparing, and the stream is
			// at its end, so sendfiledata sends only the end packet.
			apppacket packet = new apppacket(log, grouppw);
			packet.function = CMD_CLIENT_SEND_FILE_RECOVERY_END;
			ret = node.send(ac, packet, null);
			if (ret != null)
			{
				return ret;
			}
			return null;
		}
		catch (Throwable ex)
		{
			log.error("Exception in gorecoveryclient, cause: " + Utils.getcause(ex) + " stacktrace: " + Utils.getstacktrace(ex));
			// A recovery exception is not fatal; the sender sends RECOVERY_END and the normal
			// transfer continues from wherever the stream is.
			log.debug("Sending recovery end, continuing with normal transfer protocol.");
			apppacket packet = new apppacket(log, grouppw);
			packet.function = CMD_CLIENT_SEND_FILE_RECOVERY_END;
			ret = node.send(ac, packet, null);
			if (ret != null)
			{
				return ret;
			}
			return null;
		}
	}

	/**
	 * Asks the receiver whether it holds a partial file for filenametest and stores YES or NO as
	 * the only element of result; any other reply is an error and leaves result empty.
	 */
	private Ret checkforpartialfileclient(node node, String filenametest, ArrayList<Boolean> result)
	{
		log.debug("checkforpartialfile to see if we should attempt recovery.");
		apppacket request = new apppacket(log, grouppw);
		request.function = CMD_CLIENT_SEND_FILE_RECOVERY_CHECK;
		request.add(PARAM_RECOVERY_FILENAME, filenametest);
		Ret ret = node.send(ac, request, null);
		if (ret != null)
		{
			return ret;
		}
		ArrayList<apppacket> packets = new ArrayList<apppacket>();
		ArrayList<Boolean> isforced = new ArrayList<Boolean>();
		ret = node.receive(ac, packets, isforced, grouppw);
		if (ret != null)
		{
			return ret;
		}
		apppacket packet = packets.get(0);
		result.clear();
		if (packet.function.equals(CMD_CLIENT_SEND_FILE_RECOVERY_YES))
		{
			log.debug("Server says there is a recovery file.");
			result.add(true);
		}
		else if (packet.function.equals(CMD_CLIENT_SEND_FILE_RECOVERY_NO))
		{
			log.debug("Server says there is no recovery file, starting normal new file transfer.");
			result.add(false);
		}
		else
		{
			return Ret.r(
					log, "Bad response in recovery protocol transfer, packet response was not yes or no: "
							+ packet.function);
		}
		return null;
	}

	/**
	 * Compares the client's running hash with the hash of our partial file block by
	 * block and copies each matching block into the intransit file. Recovery stops
	 * at the first mismatch or when the client runs out of data; in those cases the
	 * partial file is deleted.
	 */
	private Ret gorecoveryserver(node node, BufferedOutputStream out, String basedirectory, 
	                                    String tentativepath, String tentativefilename)
	{
		log.debug("checking for recovery file.");
		Ret ret;
		ArrayList<Boolean> result = new ArrayList<Boolean>();
		ArrayList<BufferedInputStream> inraw = new ArrayList<BufferedInputStream>();
		ArrayList<String> paths = new ArrayList<String>();
		// Fills result with YES or NO, inraw with the opened partial stream and paths with its
		// path; a stream opened before a later failure is closed here.
		ret = checkforpartialfileserver(node, basedirectory, tentativepath, tentativefilename, result, inraw, paths);
		if (ret != null)
		{
			if (inraw.size() > 0)
				Utils.closestream(inraw.get(0));
			return ret;
		}
		// NO means nothing was opened, so there is no stream to close and no file to delete.
		if (!result.get(0))
		{
			log.debug("There is no recovery file here, just transfering new file normally.");
			return null;
		}
		String partialpathname = paths.get(0);
		BufferedInputStream in = inraw.get(0);
		// Marks the partial file for deletion in the finally; it is set when recovery ends by
		// RECOVERY_END, a mismatch, a short read or an exception, while failed sends or receives
		// and bad packets keep the file.
		boolean kill = false;
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			
			while (true)
			{
				log.debug("recoveryserver awaiting md5 of client data block.");
				ArrayList<apppacket> packets = new ArrayList<apppacket>();
				ArrayList<Boolean> isforced = new ArrayList<Boolean>();
				ret = node.receive(ac, packets, isforced, grouppw);
				if (ret != null)
				{
					return ret;
				}
				apppacket packet = packets.get(0);
				if (packet.function.equals(CMD_CLIENT_SEND_FILE_RECOVERY_END))
				{
					log.debug("Client sent file data end which means they ran out of file to send us. We're done.");
					kill = true;
					return null;
				}
				if (!packet.function.equals(CMD_CLIENT_SEND_RECOVERY_DATA))
				{
					return Ret.r(
							log, "Invalid protocol function from client. Expected send file data_end or recovery data, got: "
									+ packet.function);
				}
				// A missing size reads as Utils.badstring; sizes above TRANSFER_BUFFER_SIZE are
				// refused, which also bounds the array allocated below.
				int i = Utils.safeint(packet.getint4(PACKET_SIZE));
				if (i == Utils.badstring)
				{
					return Ret.r(
							log, "Missing packet size from recovery protocol packet.");
				}
				if (i < 0 || i > C.getint(C.TRANSFER_BUFFER_SIZE))
				{
					return Ret.r(
							log, "Invalid packet size in recovery protocol packet: " + i);
				}
				String clienthash = packet.getstringn(MD5);
				if (clienthash.length() == 0)
				{
					return Ret.r(
							log, "Missing md5 from recovery protocol packet.");
				}
				log.debug("Got client recovery block of " + i + " bytes, md5: " + clienthash);
				byte[] mybytes = new byte[i];
				// A read that returns fewer bytes than the sender hashed ends recovery as a
				// mismatch, even if more partial data follows.
				int bytesread = in.read(mybytes);
				if (bytesread == -1)
				{
					log.debug("End of file on partial file read to hash.");
					kill = true;
					return recoveryservermismatch(node);
				}
				else if (bytesread < i)	 
				{
					log.debug("Ran short of partial file data to hash.");
					kill = true;
					return recoveryservermismatch(node);
				}
				else
				{
					// Example: the sender hashes a 4096-byte block; we read 4096 partial bytes,
					// update and compare, and on a match the same bytes go to the intransit file,
					// so it starts with the recovered prefix before normal data follows.
					digest.update(mybytes, 0, bytesread);
					String ourhash = zutils.getmd5hash(digest);
					if (!clienthash.equals(ourhash))
					{
						log.debug("client md5: " + clienthash + " doesn't match server md5: " + ourhash);
						kill = true;
						return recoveryservermismatch(node);
					}
					else
					{
						log.debug("Copying partial block to intransit " + i + " bytes.");
						out.write(mybytes);
						apppacket ack = new apppacket(log, grouppw);
						ack.function = RESP_SERVER_RECOVERY_DATA_OK;
						log.debug("recoveryserver sending ok for block.");
						ret = node.send(ac, ack, null);
						if (ret != null)
						{
							return ret;
						}
					}
				}
			}
		}
		catch (Throwable ex)
		{
			log.error("Exception trying to read partial or write intransit, cause: " + Utils.getcause(ex) + " stacktrace: " + Utils.getstacktrace(ex));
			kill = true;
			return recoveryservermismatch(node);
		}
		finally
		{
			// The partial stream is closed on every exit, before any delete.
			Utils.closestream(in);
			if (kill)
			{
				log.debug("Deleting partial file: " + partialpathname);
				// paths held the full relative path, so the delete is given that path with an
				// empty name.
				m_ft.delete(basedirectory, partialpathname, "");
			}
		}
	}

	/**
	 * Tells the sender to stop recovery and returns the send result, which is null on success, so
	 * recovery counts as finished.
	 */
	private Ret recoveryservermismatch(node node)
	{
		apppacket packet = new apppacket(log, grouppw);
		packet.function = RESP_SERVER_RECOVERY_DATA_MISMATCH;
		log.debug("recoveryserver sending mismatch response, continuing with main transfer protocol.");
		return node.send(ac, packet, null);
	}

	/**
	 * Receiving half of the recovery check. It expects CMD_CLIENT_SEND_FILE_RECOVERY_CHECK first,
	 * picks the name, and answers YES only when the partial file exists and opens, otherwise NO.
	 * Once the name is not blank, its path is added to paths whatever the answer.
	 */
	private Ret checkforpartialfileserver(node node, String basedirectory, String tentativepath,
									String tentativefilename, ArrayList<Boolean> result, 
									ArrayList<BufferedInputStream> inraw, ArrayList<String> paths)
	{
		ArrayList<apppacket> packets = new ArrayList<apppacket>();
		ArrayList<Boolean> isforced = new ArrayList<Boolean>();
		Ret ret = node.receive(ac, packets, isforced, grouppw);
		if (ret != null)
		{
			return ret;
		}
		apppacket packet = packets.get(0);
		result.clear();
		// Any other first packet is an error, returned before any response is sent.
		if (!packet.function.equals(CMD_CLIENT_SEND_FILE_RECOVERY_CHECK))
		{
			return Ret.r(
					log, "client did not send us a recovery check request. Must be old client.");
		}
		String filename = packet.getstringn(PARAM_RECOVERY_FILENAME);
		// A non-blank tentative name overrides the name from the sender's request.
		if (tentativefilename != null)
		{
			String tentativefilenametrim = Utils.safetrim(tentativefilename);
			if (tentativefilenametrim.length() > 0)
			{
				filename = tentativefilenametrim;		
			}
		}
		// cleaned as the receivers clean the file's name, so the partial file stays inside the
		// receiving folder.
		filename = m_ft.cleanfilename(filename);
		if (filename.length() == 0)
		{
			return Ret.r(
					log, "Client sent blank recovery filename.");
		}
		apppacket response = new apppacket(log, grouppw);
		response.function = CMD_CLIENT_SEND_FILE_RECOVERY_NO;
		result.clear();
		// Example: tentativepath "in/" and filename "a.txt" give "in/a.txt.galnevan_partial".
		String filenamepathpartial = tentativepath + filename + FileTransfer.getpartialname("");
		paths.add(filenamepathpartial);
		if (!m_ft.exists(basedirectory, filenamepathpartial))
		{
			log.debug("server partial file check, partial file does not exist, starting normal new file transfer.");
			result.add(false);
		}
		else
		{
			BufferedInputStream inbuffer = null;
			try
			{
				log.debug("Opening partial file to recover from: " + filenamepathpartial);
				inbuffer = new BufferedInputStream(m_ft.getinputstream(basedirectory, 
				    tentativepath, filename, FileTransfer.getpartialname("")), 
					C.getint(C.TRANSFER_BUFFER_SIZE));
				// The stream is handed to gorecoveryserver, which owns closing it.
				inraw.add(inbuffer);
				result.add(true);
				response.function = CMD_CLIENT_SEND_FILE_RECOVERY_YES;
				log.debug("server partial file check, file exists, starting recovery protocol.");
			}
			catch (Throwable ex)
			{
				// A partial file that cannot be opened falls back to NO, and normal transfer
				// starts from byte 0.
				log.debug("Unable to open partial file: " + filenamepathpartial +
				    " Error: " + ex.getMessage());
				result.add(false);
			}
		}
		log.debug("checkforpartialfileserver, sending response.");
		// The response goes out for both answers; result is filled before it is sent.
		ret = node.send(ac, response, null);
		if (ret != null)
		{
			return ret;
		}
		return null;
	}
	
	/**
	 * Checks that sendingdir + filename exists below basedirectory and is a regular file, then
	 * adds one map with its name, joined full path and length to files; nothing is added on error.
	 */
	public static Ret getfileinfo(IOLogger log, FileTools ft, String basedirectory, 
     				                String sendingdir, String filename, 
     				                ArrayList<HashMap<String, Object>> files)
	{		
	    if (filename == null) return Ret.r(log, "Filename is empty.");

		String shortfilename = filename;		
		String pathfilename = sendingdir + shortfilename;
		if (!ft.exists(basedirectory, pathfilename))
			return Ret.r(log, "File not found: " + basedirectory + pathfilename);

		if (!ft.isFile(basedirectory, sendingdir, filename))
			return Ret.r(log, "File is not a normal file: " + basedirectory + pathfilename);

		HashMap<String, Object> fileinfo = new HashMap<String, Object>();
		fileinfo.put(FILENAMEKEY, shortfilename);
		// basedirectory, sendingdir and the name are joined with no separators added.
		fileinfo.put(FULLPATHNAMEKEY, basedirectory + sendingdir + shortfilename);
		fileinfo.put(FILESIZEEKEY, ft.length(basedirectory, sendingdir, filename, ""));              
		files.add(fileinfo);
		return null;
	}	
}
