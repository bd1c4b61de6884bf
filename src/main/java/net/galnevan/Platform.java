package net.galnevan;

/**
 * What the sync program needs from the machine it runs on. The command line is kept here, since
 * the first parameter is the node's base folder.
 */
public abstract class Platform
{
	public static String[] cmdlineparams = new String[0];

	public static int paramlength()
	{
		if (cmdlineparams == null)
			return 0;
		return cmdlineparams.length;
	}

	public static boolean hasparam(String param)
	{
		for (int i = 0; i < paramlength(); i++)
			if (param.equals(cmdlineparams[i]))
				return true;
		return false;
	}

	/**
	 * The node's base folder, always ending with a separator.
	 */
	public abstract String getbasestoragedirectory();

	public abstract boolean isandroid();

	public abstract String getjavabinary();

	/**
	 * Tells the user what the sync is doing. intent names the kind of message.
	 */
	public abstract void sendusermessage(String intent, String msg);
}
