package net.galnevan;

import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Helpers shared by the apps of the network: packet bytes, properties files, names, and the steps
 * that find the peers of a group and join two apps through the local network server.
 */
public class zutils
{
	private static final SecureRandom random = new SecureRandom();

	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	/**
	 * Nodes found by findgroupnodes wait this long for each packet of the peer.
	 */
	public static final int NODE_TIMEOUT_SECONDS = 300;

	public static Ret compress_data(IOLogger log, byte[] data, ArrayList<Object> result)
	{
		try
		{
			Deflater deflater = new Deflater();
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length / 2 + 64);
			byte[] buf = new byte[65536];
			while (!deflater.finished())
				baos.write(buf, 0, deflater.deflate(buf));
			deflater.end();
			result.clear();
			result.add(baos.toByteArray());
			return null;
		}
		catch (Throwable t)
		{
			return Ret.r(log, "Unable to compress data: " + t.getMessage());
		}
	}

	/**
	 * Truncated or corrupt input gives a Ret.
	 */
	public static Ret decompress_data(IOLogger log, byte[] data, ArrayList<Object> result)
	{
		try
		{
			Inflater inflater = new Inflater();
			inflater.setInput(data);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 2 + 64);
			byte[] buf = new byte[65536];
			while (!inflater.finished())
			{
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				{
					inflater.end();
					return Ret.r(log, "Unable to decompress data, it is incomplete.");
				}
				baos.write(buf, 0, n);
			}
			inflater.end();
			result.clear();
			result.add(baos.toByteArray());
			return null;
		}
		catch (Throwable t)
		{
			return Ret.r(log, "Unable to decompress data: " + t.getMessage());
		}
	}

	/**
	 * AES-GCM with a key derived from the password. The IV leads the output; an empty iv picks a
	 * random one. GCM authenticates the data, so decrypting with another password fails.
	 */
	public static Ret encrypt(IOLogger log, byte[] data, String password, byte[] iv, ArrayList<Object> result)
	{
		try
		{
			if (iv == null || iv.length == 0)
			{
				iv = new byte[IV_LENGTH];
				random.nextBytes(iv);
			}
			GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
			cipher.init(true, new AEADParameters(new KeyParameter(derivekey(password)), TAG_BITS, iv));
			byte[] out = new byte[1 + iv.length + cipher.getOutputSize(data.length)];
			out[0] = (byte)iv.length;
			System.arraycopy(iv, 0, out, 1, iv.length);
			int len = cipher.processBytes(data, 0, data.length, out, 1 + iv.length);
			len += cipher.doFinal(out, 1 + iv.length + len);
			result.clear();
			result.add(Arrays.copyOf(out, 1 + iv.length + len));
			return null;
		}
		catch (Throwable t)
		{
			return Ret.r(log, "Unable to encrypt data: " + t.getMessage());
		}
	}

	public static Ret decrypt(IOLogger log, byte[] data, String password, ArrayList<Object> result)
	{
		try
		{
			if (data == null || data.length < 1 || data.length < 1 + (data[0] & 0xff) + TAG_BITS / 8)
				return Ret.r(log, "Unable to decrypt data, it is too short.");
			int ivlen = data[0] & 0xff;
			byte[] iv = Arrays.copyOfRange(data, 1, 1 + ivlen);
			GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
			cipher.init(false, new AEADParameters(new KeyParameter(derivekey(password)), TAG_BITS, iv));
			int start = 1 + ivlen;
			byte[] out = new byte[cipher.getOutputSize(data.length - start)];
			int len = cipher.processBytes(data, start, data.length - start, out, 0);
			len += cipher.doFinal(out, len);
			result.clear();
			result.add(Arrays.copyOf(out, len));
			return null;
		}
		catch (Throwable t)
		{
			return Ret.r(log, "Unable to decrypt data, wrong password or damaged data: " + t.getMessage());
		}
	}

	private static byte[] derivekey(String password)
	{
		byte[] pw = Utils.safetrim(password).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		SHA256Digest digest = new SHA256Digest();
		digest.update(pw, 0, pw.length);
		byte[] key = new byte[digest.getDigestSize()];
		digest.doFinal(key, 0);
		return key;
	}

	/**
	 * Positive and never 0, which marks an unsolicited packet.
	 */
	public static long randomrequestid()
	{
		long id = 0;
		while (id == 0)
			id = random.nextLong() & Long.MAX_VALUE;
		return id;
	}

	public static Ret loadproperties(IOLogger log, Properties props, File f)
	{
		try
		{
			FileInputStream in = new FileInputStream(f);
			try
			{
				props.load(in);
			}
			finally
			{
				in.close();
			}
			return null;
		}
		catch (Throwable t)
		{
			return Ret.r(log, "Unable to load properties file: " + f.getAbsolutePath() + " Error: " + t.getMessage());
		}
	}

	public static Ret saveproperties(IOLogger log, Properties props, File f)
	{
		try
		{
			FileOutputStream out = new FileOutputStream(f);
			try
			{
				props.store(out, null);
			}
			finally
			{
				out.close();
			}
			return null;
		}
		catch (Throwable t)
		{
			return Ret.r(log, "Unable to save properties file: " + f.getAbsolutePath() + " Error: " + t.getMessage());
		}
	}

	/**
	 * At most 60 characters of a-z, hyphen, underscore and period, and not empty.
	 */
	public static boolean isvalidgroup(String name)
	{
		return name != null && name.length() > 0 && isvalidzone(name);
	}

	/**
	 * As isvalidgroup, but an empty value passes, so that the caller can report it as blank.
	 */
	public static boolean isvalidzone(String name)
	{
		return name != null && name.matches("[a-z_.\\-]{0,60}");
	}

	/**
	 * Hex of the digest of the data so far. The digest is cloned, so it goes on from where it was.
	 */
	public static String getmd5hash(MessageDigest digest)
	{
		try
		{
			return Utils.bytestohexstring(((MessageDigest)digest.clone()).digest());
		}
		catch (CloneNotSupportedException e)
		{
			return "";
		}
	}

	public static boolean timedout(GregorianCalendar start, int seconds)
	{
		return System.currentTimeMillis() - start.getTimeInMillis() > seconds * 1000L;
	}

	/**
	 * Asks the local network server for the nodes that run this app for the connection's group and
	 * calls callback once for each. The server closes the list with an answer that names no node.
	 * With all false, the search stops at the first node found.
	 */
	public static Ret findgroupnodes(IOLogger log, AppConnection ac, findnodecallback<Ret> callback, int seconds, boolean all)
	{
		apppacket p = new apppacket(log, null);
		long ari = randomrequestid();
		p.function = "findnodebroadcast";
		p.add("ari", ari);
		p.add("an", ac.getappname());
		p.add("gn", ac.getgroupname());
		Ret ret = ac.sendpacket(p);
		if (ret != null)
			return ret;

		GregorianCalendar start = new GregorianCalendar();
		while (true)
		{
			int left = seconds - (int)((System.currentTimeMillis() - start.getTimeInMillis()) / 1000);
			if (left <= 0)
				return Ret.r(log, "Timed out waiting for the nodes of group: " + ac.getgroupname());
			ArrayList<apppacket> packets = new ArrayList<apppacket>();
			ret = ac.findpacket(ari, packets, left);
			if (ret != null)
				return ret;
			apppacket r = packets.get(0);
			ret = r.expectfunction("findnodebroadcastresponse");
			if (ret != null)
				return ret;
			String zu = r.getstringn("zu");
			if (zu.length() == 0)
				return null;	// end of list
			callback.n = new node(log, r.getstringn("dn"), r.getstringn("em"), zu, NODE_TIMEOUT_SECONDS);
			ret = callback.call();
			if (ret != null)
				return ret;
			if (!all)
				return null;
		}
	}

	/**
	 * Server mode's answer to the startapp request the client sent: startappok or startapperr with
	 * ard = request_id, sent through the routeback, so the client learns our route from it.
	 * extrafields, when not null, are added to the answer.
	 */
	public static Ret serverreturnstartresponse(IOLogger log, AppConnection ac, node remote, String groupname, long request_id, String function, String errmsg, HashMap<String, Object> extrafields)
	{
		apppacket p = new apppacket(log, null);
		p.function = function;
		p.add("ard", request_id);
		p.add("an", ac.getappname());
		p.add("gn", groupname);
		if (errmsg != null)
			p.add(apppacket.ERRORMSG, errmsg);
		if (extrafields != null)
			for (String key : extrafields.keySet())
				p.add(key, extrafields.get(key));
		return ac.sendpacket(p, remote);
	}

	/**
	 * The client picks a random session secret and sends it encrypted with the group password. The
	 * answer comes encrypted with the new secret, which the caller gets in newsecret.
	 */
	public static Ret clientpickanewsecret(IOLogger log, AppConnection ac, node remote, String groupname, String grouppw, ArrayList<String> newsecret)
	{
		byte[] b = new byte[24];
		random.nextBytes(b);
		String secret = Utils.bytestohexstring(b);

		apppacket p = new apppacket(log, grouppw);
		p.function = "newsecret";
		p.add("groupname", groupname);
		p.add("secret", secret);
		Ret ret = remote.send(ac, p, null);
		if (ret != null)
			return ret;

		ArrayList<apppacket> packets = new ArrayList<apppacket>();
		ret = remote.receive(ac, packets, new ArrayList<Object>(), secret);
		if (ret != null)
			return Ret.r(log, "The peer did not accept the new secret, is the group password the same on both sides? " + ret.geterrmsg());
		ret = packets.get(0).expectfunction("newsecretok");
		if (ret != null)
			return ret;

		newsecret.clear();
		newsecret.add(secret);
		return null;
	}

	/**
	 * The server side of clientpickanewsecret. A client with another group password cannot be
	 * read, so the exchange fails here.
	 */
	public static Ret serveracceptanewsecret(IOLogger log, AppConnection ac, node remote, String groupname, String grouppw, ArrayList<String> newsecret)
	{
		ArrayList<apppacket> packets = new ArrayList<apppacket>();
		Ret ret = remote.receive(ac, packets, new ArrayList<Object>(), grouppw);
		if (ret != null)
			return Ret.r(log, "Unable to read the new secret from " + remote.displayname + ", is the group password the same on both sides? " + ret.geterrmsg());
		apppacket p = packets.get(0);
		ret = p.expectfunction("newsecret");
		if (ret != null)
			return ret;
		if (!groupname.equals(p.getstring("groupname")))
			return Ret.r(log, "New secret is for another group: " + p.getstring("groupname"));
		String secret = Utils.safetrim(p.getstring("secret"));
		if (secret.length() == 0)
			return Ret.r(log, "New secret is empty.");

		apppacket r = new apppacket(log, secret);
		r.function = "newsecretok";
		r.add("groupname", groupname);
		ret = remote.send(ac, r, null);
		if (ret != null)
			return ret;

		newsecret.clear();
		newsecret.add(secret);
		return null;
	}
}
