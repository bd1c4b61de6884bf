package net.galnevan;

import io.utils.IOLogger;
import io.utils.Packet;
import io.utils.Ret;
import io.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * An app's link to the local network server on 127.0.0.1. A frame is a 4-byte length followed by
 * the bytes of apppacket.serialize; packets of the link itself carry no group password. A reader
 * thread queues what arrives until findpacket or a node takes it.
 */
public class AppConnection
{
	private IOLogger log;
	private int port;
	private String uid;
	private String appname;
	private String execute;
	private String executeparams;
	private int tries;
	private String groupname = "";

	private Socket socket = null;
	private OutputStream out = null;
	private volatile boolean closed = true;

	/**
	 * The number the server gave this connection, its app hop.
	 */
	private String apphop = null;

	private LinkedList<apppacket> queue = new LinkedList<apppacket>();

	/**
	 * Writers take this lock, not the connection's, so that a long write never keeps the reader
	 * thread from queueing what arrives.
	 */
	private final Object writelock = new Object();

	/**
	 * Frames over this size are refused rather than read into memory.
	 */
	private static final int MAX_FRAME = 4 * Packet.MAX_MEMORY_ALLOCATION;

	public AppConnection(IOLogger pLog, int pPort, String pUid, String pAppname, String pExecute, String pExecuteparams, int pTries)
	{
		log = pLog;
		port = pPort;
		uid = pUid;
		appname = pAppname;
		execute = pExecute;
		executeparams = pExecuteparams;
		tries = pTries;
	}

	public void setgroupname(String pGroupname)
	{
		groupname = pGroupname;
	}

	public String getgroupname()
	{
		return groupname;
	}

	public String getappname()
	{
		return appname;
	}

	/**
	 * Connects and introduces the app ("ai"); the server's "air" gives the app hop. Tries the
	 * given number of times, a second apart. With quiet, failed tries are logged as debug only.
	 */
	public Ret connect(boolean quiet)
	{
		String err = "";
		for (int i = 0; i < Math.max(tries, 1); i++)
		{
			if (i > 0)
				Utils.sleep(1000);
			try
			{
				Socket s = new Socket();
				s.connect(new InetSocketAddress("127.0.0.1", port), 10000);
				s.setTcpNoDelay(true);
				synchronized (this)
				{
					synchronized (writelock)
					{
						socket = s;
						out = new BufferedOutputStream(s.getOutputStream());
						closed = false;
					}
					queue.clear();
				}
				Thread reader = new Thread(new readerthread(s));
				reader.setName("appconn-" + port);
				reader.setDaemon(true);
				reader.start();

				apppacket p = new apppacket(log, null);
				long ari = zutils.randomrequestid();
				p.function = "ai";
				p.add("an", appname);
				p.add("gn", groupname);
				p.add("uid", uid);
				p.add("ari", ari);
				Ret ret = sendpacket(p);
				ArrayList<apppacket> packets = new ArrayList<apppacket>();
				if (ret == null)
					ret = findpacket(ari, packets, 30);
				if (ret == null)
					ret = packets.get(0).expectfunction("air");
				if (ret == null)
				{
					apphop = packets.get(0).getstringn("ah");
					log.debug("Connected to local galnevan server on port " + port + " app hop " + apphop);
					return null;
				}
				err = ret.geterrmsg();
				close();
			}
			catch (Throwable t)
			{
				err = t.getMessage();
				close();
			}
			if (quiet)
				log.debug("Try " + (i + 1) + " to connect to port " + port + " failed: " + err);
			else
				log.error("Try " + (i + 1) + " to connect to port " + port + " failed: " + err);
		}
		return Ret.r(log, "Unable to connect to the local galnevan server on 127.0.0.1:" + port + ". Is it running? Error: " + err);
	}

	public Ret sendpacket(apppacket p)
	{
		byte[] data = p.serialize(log);
		if (data.length == 0)
			return Ret.r(log, "Unable to serialize packet: " + p.function);
		try
		{
			synchronized (writelock)
			{
				if (closed)
					return Ret.r(log, "Not connected to the local galnevan server.");
				out.write(Utils.inttobyte(data.length));
				out.write(data);
				out.flush();
			}
			return null;
		}
		catch (Throwable t)
		{
			close();
			return Ret.r(log, "Unable to send packet to the local galnevan server: " + t.getMessage());
		}
	}

	/**
	 * Addresses p to the node: its uid, and once known its route and app hop.
	 */
	public Ret sendpacket(apppacket p, node n)
	{
		p.add("ZU", n.zenuid);
		if (n.getroute() != null)
			p.add("zr", n.getroute());
		if (n.getapphop() != null)
			p.add("zh", n.getapphop());
		return sendpacket(p);
	}

	/**
	 * Takes the queued packet that answers request id (its ard or zrd), waiting up to seconds.
	 */
	public Ret findpacket(long id, ArrayList<apppacket> packets, int seconds)
	{
		final long fid = id;
		return takepacket(new packetmatch()
		{
			public boolean matches(apppacket p)
			{
				Long rd = p.datapile.get("ard") instanceof Long ? (Long)p.datapile.get("ard") : null;
				if (rd == null && p.datapile.get("zrd") instanceof Long)
					rd = (Long)p.datapile.get("zrd");
				return rd != null && rd.longValue() == fid;
			}
		}, packets, seconds, "answer to request " + id);
	}

	/**
	 * Takes the next "Z" or "bye" packet sent by the app at routeback, waiting up to seconds.
	 */
	Ret nextpacketfrom(String routeback, ArrayList<apppacket> packets, int seconds)
	{
		final String froute = routeback;
		return takepacket(new packetmatch()
		{
			public boolean matches(apppacket p)
			{
				return (p.function.equals("Z") || p.function.equals("bye"))
						&& froute.equals(p.datapile.get(node.SENDER_ROUTE));
			}
		}, packets, seconds, "packet from " + routeback);
	}

	private interface packetmatch
	{
		boolean matches(apppacket p);
	}

	private synchronized Ret takepacket(packetmatch match, ArrayList<apppacket> packets, int seconds, String what)
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true)
		{
			Iterator<apppacket> it = queue.iterator();
			while (it.hasNext())
			{
				apppacket p = it.next();
				if (match.matches(p))
				{
					it.remove();
					packets.add(p);
					return null;
				}
			}
			if (closed)
				return Ret.r(log, "Connection to the local galnevan server closed while waiting for " + what);
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return Ret.r(log, "Timed out after " + seconds + " seconds waiting for " + what);
			try
			{
				wait(left);
			}
			catch (InterruptedException e)
			{
				return Ret.r(log, "Interrupted while waiting for " + what);
			}
		}
	}

	/**
	 * Says goodbye to the server and closes the link.
	 */
	public void shutdown()
	{
		apppacket p = new apppacket(log, null);
		p.function = "bye";
		sendpacket(p);
		close();
	}

	private synchronized void close()
	{
		closed = true;
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Throwable t)
		{
		}
		notifyAll();
	}

	private class readerthread implements Runnable
	{
		private Socket s;

		readerthread(Socket pS)
		{
			s = pS;
		}

		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				while (true)
				{
					int len = in.readInt();
					if (len < 0 || len > MAX_FRAME)
					{
						log.error("Invalid frame length from the local galnevan server: " + len);
						break;
					}
					byte[] data = new byte[len];
					in.readFully(data);
					apppacket p = new apppacket(log, null, data);
					if (p.unserialize() != null)
						continue;
					synchronized (AppConnection.this)
					{
						queue.add(p);
						AppConnection.this.notifyAll();
					}
				}
			}
			catch (Throwable t)
			{
				// the socket was closed
			}
			// a reader of an earlier try leaves the new socket alone
			synchronized (AppConnection.this)
			{
				if (socket == s)
					close();
			}
		}
	}
}
