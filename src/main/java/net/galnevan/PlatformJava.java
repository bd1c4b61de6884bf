package net.galnevan;

import io.utils.IOLogger;
import io.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

/**
 * The desktop platform. The node's own settings (listenport, uid, displayname, email) are read
 * from BASE/network.cfg, the local network server's file for this node.
 */
public class PlatformJava extends Platform
{
	public static final String NETWORK_CONFIG = "network.cfg";
	public static final int DEFAULT_LISTEN_PORT = 1123;

	private IOLogger log = null;

	public PlatformJava()
	{
	}

	public PlatformJava(IOLogger pLog)
	{
		log = pLog;
	}

	public void setlog(IOLogger pLog)
	{
		log = pLog;
	}

	public String getbasestoragedirectory()
	{
		return Utils.addslash(new File(cmdlineparams[0]).getAbsolutePath());
	}

	public String getcachestoragedirectory()
	{
		return getbasestoragedirectory() + "zensync/";
	}

	public boolean isandroid()
	{
		return false;
	}

	public String getjavabinary()
	{
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
	}

	/**
	 * There is no notification area on the desktop, so the message goes into the log.
	 */
	public void sendusermessage(String intent, String msg)
	{
		if (log != null)
			log.info(msg);
	}

	public int getlistenport()
	{
		return Utils.val(getnetworksetting("listenport"), DEFAULT_LISTEN_PORT);
	}

	public String getUID(IOLogger pLog)
	{
		return getnetworksetting("uid");
	}

	public String getdisplayname()
	{
		return getnetworksetting("displayname");
	}

	public String getemail()
	{
		return getnetworksetting("email");
	}

	/**
	 * A missing file or key gives an empty string.
	 */
	private String getnetworksetting(String key)
	{
		File f = new File(getbasestoragedirectory() + NETWORK_CONFIG);
		if (!f.exists())
			return "";
		Properties props = new Properties();
		if (zutils.loadproperties(log, props, f) != null)
			return "";
		return Utils.safetrim(props.getProperty(key));
	}

	/**
	 * Writes this process's id, so the console can be found and stopped.
	 */
	public void writepidfile(String dir, String filename)
	{
		try
		{
			FileWriter fw = new FileWriter(dir + filename);
			fw.write("" + ProcessHandle.current().pid());
			fw.close();
		}
		catch (Throwable t)
		{
			if (log != null)
				log.error("Unable to write pid file: " + dir + filename + " Error: " + t.getMessage());
		}
	}
}
