/*
 * STAND-IN for the local network server. The real server is a host program outside this
 * repository that finds the peers of a group, routes packets between apps and starts apps on other
 * nodes. This plain stand-in lets the sync program run on one machine: one process plays every
 * node named on its command line, listens on each node's port on 127.0.0.1, keeps registrations
 * in memory, answers the link requests, routes packets between connections and launches the
 * registered app for startapp. Nothing in src/ depends on it.
 *
 * Run: java -cp target/zensync/zendemicsyncjava.jar stubs/NetworkServer.java BASE...
 * Each BASE/network.cfg holds listenport, uid, displayname and email; a missing one is written
 * with a free port and new values.
 */

import io.utils.IOLogger;
import io.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.galnevan.apppacket;

public class NetworkServer
{
	static class nodeinfo
	{
		String base;
		int port;
		String uid, displayname, email;
	}

	static class conninfo
	{
		long id;
		nodeinfo node;
		OutputStream out;
		Socket socket;
		boolean open = true;
		HashSet<conninfo> peers = new HashSet<conninfo>();

		String routeback()
		{
			return node.uid + "/" + id;
		}
	}

	static class registration
	{
		nodeinfo node;
		String an, gn, ae;
	}

	static IOLogger log = new IOLogger("stdout", IOLogger.INFO, "netstub");
	static List<nodeinfo> nodes = new ArrayList<nodeinfo>();
	static ConcurrentHashMap<Long, conninfo> conns = new ConcurrentHashMap<Long, conninfo>();
	static List<registration> registrations = new ArrayList<registration>();
	static long nextconnid = 1;

	public static void main(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			System.out.println("Pass the base folder of each node to play.");
			System.exit(1);
		}
		for (String arg : args)
		{
			nodeinfo n = new nodeinfo();
			n.base = Utils.addslash(new File(arg).getAbsolutePath());
			File cfgfile = new File(n.base + "network.cfg");
			Properties cfg = new Properties();
			if (cfgfile.exists())
			{
				FileInputStream in = new FileInputStream(cfgfile);
				cfg.load(in);
				in.close();
			}
			n.port = Utils.val(cfg.getProperty("listenport"), 0);
			ServerSocket ss = new ServerSocket(n.port, 50, InetAddress.getByName("127.0.0.1"));
			n.port = ss.getLocalPort();
			String name = new File(arg).getAbsoluteFile().getName();
			n.uid = cfg.getProperty("uid", UUID.randomUUID().toString());
			n.displayname = cfg.getProperty("displayname", name);
			n.email = cfg.getProperty("email", name + "@localhost");
			if (!cfgfile.exists())
			{
				cfg.setProperty("listenport", "" + n.port);
				cfg.setProperty("uid", n.uid);
				cfg.setProperty("displayname", n.displayname);
				cfg.setProperty("email", n.email);
				FileOutputStream out = new FileOutputStream(cfgfile);
				cfg.store(out, "local network server settings of this node");
				out.close();
			}
			synchronized (nodes)
			{
				nodes.add(n);
			}
			Thread t = new Thread(() -> accept(ss, n), "accept-" + n.port);
			t.start();
			log.info("Node " + n.displayname + " (" + n.uid + ") listening on 127.0.0.1:" + n.port);
		}
		System.out.println("network server stand-in ready");
	}

	static void accept(ServerSocket ss, nodeinfo n)
	{
		while (true)
		{
			try
			{
				Socket s = ss.accept();
				s.setTcpNoDelay(true);
				conninfo c = new conninfo();
				synchronized (NetworkServer.class)
				{
					c.id = nextconnid++;
				}
				c.node = n;
				c.socket = s;
				c.out = new BufferedOutputStream(s.getOutputStream());
				conns.put(c.id, c);
				new Thread(() -> serve(c), "conn-" + c.id).start();
			}
			catch (Exception e)
			{
				log.error("Accept failed on port " + n.port + ": " + e.getMessage());
				return;
			}
		}
	}

	static void serve(conninfo c)
	{
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.socket.getInputStream()));
			while (c.open)
			{
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				apppacket p = new apppacket(log, null, data);
				if (p.unserialize() != null)
					continue;
				if (!handle(c, p))
					break;
			}
		}
		catch (java.io.EOFException | java.net.SocketException e)
		{
			// the app went away
		}
		catch (Exception e)
		{
			log.error("Connection " + c.id + " failed: " + Utils.getstacktrace(e));
		}
		close(c);
	}

	/**
	 * Returns false when the connection said goodbye.
	 */
	static boolean handle(conninfo c, apppacket p)
	{
		Long ari = p.getlong8("ari");
		String an = p.getstringn("an");
		String gn = p.getstringn("gn");
		if (p.function.equals("ai"))
		{
			log.info("Connection " + c.id + " on " + c.node.displayname + ": app " + an + " group " + gn);
			answer(c, "air", ari, "ah", "" + c.id);
		}
		else if (p.function.equals("registerapp"))
		{
			registration r = new registration();
			r.node = c.node;
			r.an = an;
			r.gn = gn;
			r.ae = p.getstringn("ae");
			synchronized (registrations)
			{
				registrations.removeIf(x -> x.node == c.node && x.an.equals(an) && x.gn.equals(gn));
				registrations.add(r);
			}
			log.info("Registered " + an + " for group " + gn + " on " + c.node.displayname);
			answer(c, "registerappresponse", ari);
		}
		else if (p.function.equals("unregisterallappgroup"))
		{
			synchronized (registrations)
			{
				registrations.removeIf(x -> x.node == c.node && x.an.equals(an));
			}
			log.info("Unregistered " + an + " on " + c.node.displayname);
			answer(c, "unregisterallappgroupresponse", ari);
		}
		else if (p.function.equals("findnodebroadcast"))
		{
			for (registration r : findregistrations(an, gn))
				if (r.node != c.node)
					answer(c, "findnodebroadcastresponse", ari, "dn", r.node.displayname, "em", r.node.email, "zu", r.node.uid);
			answer(c, "findnodebroadcastresponse", ari);
		}
		else if (p.function.equals("startapp"))
			startapp(c, p, ari, an, gn);
		else if (p.function.equals("bye"))
			return false;
		else
			route(c, p);
		return true;
	}

	static List<registration> findregistrations(String an, String gn)
	{
		ArrayList<registration> found = new ArrayList<registration>();
		synchronized (registrations)
		{
			for (registration r : registrations)
				if (r.an.equals(an) && r.gn.equals(gn))
					found.add(r);
		}
		return found;
	}

	/**
	 * Launches the app that the node ZU registered for the group, handing it the node's base
	 * folder, the group, a routeback to the asking connection and the request's details.
	 */
	static void startapp(conninfo c, apppacket p, Long ari, String an, String gn)
	{
		String zu = p.getstringn("ZU");
		registration reg = null;
		for (registration r : findregistrations(an, gn))
			if (r.node.uid.equals(zu))
				reg = r;
		if (reg == null)
		{
			log.info("startapp: no registration of " + an + " for group " + gn + " on node " + zu);
			answer(c, "startapperr", ari, "em", "No registration of " + an + " for group " + gn + " on that node.");
			return;
		}
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(reg.ae.trim().split("\\s+")));
		cmd.addAll(Arrays.asList(reg.node.base, gn, c.routeback(), "" + ari, p.getstringn("dn"), p.getstringn("em"), p.getstringn("czu")));
		try
		{
			log.info("startapp: launching " + an + " on " + reg.node.displayname + " for " + p.getstringn("dn"));
			new ProcessBuilder(cmd).inheritIO().start();
		}
		catch (Exception e)
		{
			log.error("startapp: launch failed: " + e.getMessage());
			answer(c, "startapperr", ari, "em", "Unable to start " + an + ": " + e.getMessage());
		}
	}

	/**
	 * Hands the packet to the connection named by its app hop on node ZU, with the sender's
	 * routeback added.
	 */
	static void route(conninfo c, apppacket p)
	{
		String zu = p.getstringn("ZU");
		conninfo d = null;
		try
		{
			d = conns.get(Long.valueOf(p.getstringn("zh")));
		}
		catch (NumberFormatException e)
		{
		}
		if (d == null || !d.node.uid.equals(zu))
		{
			log.error("Dropping " + p.function + " from connection " + c.id + ": no app at " + zu + "/" + p.getstringn("zh"));
			return;
		}
		synchronized (NetworkServer.class)
		{
			c.peers.add(d);
			d.peers.add(c);
		}
		p.add("sr", c.routeback());
		send(d, p);
	}

	static void answer(conninfo c, String function, Long ard, String... fields)
	{
		apppacket p = new apppacket(log, null);
		p.function = function;
		if (ard != null)
			p.add("ard", ard);
		for (int i = 0; i + 1 < fields.length; i += 2)
			p.add(fields[i], fields[i + 1]);
		send(c, p);
	}

	static void send(conninfo c, apppacket p)
	{
		byte[] data = p.serialize(log);
		synchronized (c)
		{
			if (!c.open)
				return;
			try
			{
				c.out.write(Utils.inttobyte(data.length));
				c.out.write(data);
				c.out.flush();
			}
			catch (Exception e)
			{
				c.open = false;
			}
		}
	}

	/**
	 * Passes the goodbye on to every connection this one exchanged packets with.
	 */
	static void close(conninfo c)
	{
		ArrayList<conninfo> peers;
		synchronized (NetworkServer.class)
		{
			if (conns.remove(c.id) == null)
				return;
			peers = new ArrayList<conninfo>(c.peers);
		}
		synchronized (c)
		{
			c.open = false;
			try
			{
				c.socket.close();
			}
			catch (Exception e)
			{
			}
		}
		for (conninfo d : peers)
		{
			apppacket bye = new apppacket(log, null);
			bye.function = "bye";
			bye.add("sr", c.routeback());
			send(d, bye);
		}
	}
}
