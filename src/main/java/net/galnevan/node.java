package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;

import java.util.ArrayList;

/**
 * A peer app on another node. Once its route and app hop are known, packets go straight to it
 * through the local network server.
 */
public class node
{
	public String displayname;
	public String email;
	public String zenuid;

	private IOLogger log;
	private int timeoutseconds;

	/**
	 * The node's route, and the connection of the app on that node; null until known.
	 */
	private String route = null;
	private String apphop = null;

	/**
	 * The field the server adds to a routed packet: the sender's routeback.
	 */
	public static final String SENDER_ROUTE = "sr";

	public node(IOLogger pLog, String pDisplayname, String pEmail, String pZenuid, int pTimeoutseconds)
	{
		log = pLog;
		displayname = pDisplayname;
		email = pEmail;
		zenuid = pZenuid;
		timeoutseconds = pTimeoutseconds;
	}

	/**
	 * A routeback is the route, a slash, then the app hop, as the server hands it to a started app.
	 */
	public Ret setrouteandapphop(String routeback)
	{
		int pos = routeback == null ? -1 : routeback.lastIndexOf("/");
		if (pos < 1 || pos == routeback.length() - 1)
			return Ret.r(log, "Invalid routeback: " + routeback);
		route = routeback.substring(0, pos);
		apphop = routeback.substring(pos + 1);
		return null;
	}

	/**
	 * Takes the route of the app that sent this packet, as the server added it.
	 */
	public Ret setapphop(apppacket p)
	{
		String sr = p.getstring(SENDER_ROUTE);
		if (sr == null)
			return Ret.r(log, "Packet from " + displayname + " carries no route: " + p.function);
		return setrouteandapphop(sr);
	}

	String getroute()
	{
		return route;
	}

	String getapphop()
	{
		return apphop;
	}

	/**
	 * The routeback of this node's app, as the server writes it into packets from it.
	 */
	String getrouteback()
	{
		return route + "/" + apphop;
	}

	/**
	 * p is serialized with its own password and carried as the blob of a "Z" packet. forced is
	 * not used: the network delivers every packet in order.
	 */
	public Ret send(AppConnection ac, apppacket p, ArrayList<?> forced)
	{
		apppacket z = new apppacket(log, null);
		z.function = "Z";
		z.blob = p.serialize(log);
		if (z.blob.length == 0)
			return Ret.r(log, "Unable to serialize packet for " + displayname + ": " + p.function);
		return ac.sendpacket(z, this);
	}

	/**
	 * Waits up to the node's timeout for the next "Z" packet from this node and adds its content,
	 * read with grouppw, to packets. A "bye" from this node ends the wait at once with a Ret.
	 * forced is cleared: no delivery is forced.
	 */
	public Ret receive(AppConnection ac, ArrayList<apppacket> packets, ArrayList<?> forced, String grouppw)
	{
		if (forced != null)
			forced.clear();
		ArrayList<apppacket> found = new ArrayList<apppacket>();
		Ret ret = ac.nextpacketfrom(getrouteback(), found, timeoutseconds);
		if (ret != null)
			return ret;
		apppacket z = found.get(0);
		if (z.function.equals("bye"))
			return Ret.r(log, displayname + " closed the connection.");
		if (z.blob == null)
			return Ret.r(log, "Packet from " + displayname + " is empty.");
		apppacket p = new apppacket(log, grouppw, z.blob);
		ret = p.unserialize();
		if (ret != null)
			return Ret.r(log, "Unable to read packet from " + displayname + ": " + ret.geterrmsg());
		packets.add(p);
		return null;
	}
}
