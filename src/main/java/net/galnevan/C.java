package net.galnevan;

import java.util.HashMap;

/**
 * The base constant table. Subclasses such as net.galnevan.sync.C add their own keys to c.
 */
public class C
{
	protected static HashMap<String, Object> c = new HashMap<String, Object>();

	/**
	 * Buffer size for reading files and the block size of the recovery protocol.
	 */
	public static final String TRANSFER_BUFFER_SIZE = "TRANSFER_BUFFER_SIZE";
	public static final int TRANSFER_BUFFER_SIZE_VALUE = 32768;

	/**
	 * FileTransfer starts each file with blocks of this size, then halves or doubles it between
	 * the two limits below as the acks come back slow or fast.
	 */
	public static final String INITIAL_TRANSFER_BUFFER_SIZE = "INITIAL_TRANSFER_BUFFER_SIZE";
	public static final int INITIAL_TRANSFER_BUFFER_SIZE_VALUE = 32768;

	public static final String MIN_TRANSFER_BUFFER_SIZE = "MIN_TRANSFER_BUFFER_SIZE";
	public static final int MIN_TRANSFER_BUFFER_SIZE_VALUE = 4096;

	/**
	 * A block is compressed, encrypted and wrapped again for routing, so it must stay well under
	 * Packet.MAX_MEMORY_ALLOCATION.
	 */
	public static final String MAX_TRANSFER_BUFFER_SIZE = "MAX_TRANSFER_BUFFER_SIZE";
	public static final int MAX_TRANSFER_BUFFER_SIZE_VALUE = 1048576;

	static
	{
		c.put(TRANSFER_BUFFER_SIZE, Integer.valueOf(TRANSFER_BUFFER_SIZE_VALUE));
		c.put(INITIAL_TRANSFER_BUFFER_SIZE, Integer.valueOf(INITIAL_TRANSFER_BUFFER_SIZE_VALUE));
		c.put(MIN_TRANSFER_BUFFER_SIZE, Integer.valueOf(MIN_TRANSFER_BUFFER_SIZE_VALUE));
		c.put(MAX_TRANSFER_BUFFER_SIZE, Integer.valueOf(MAX_TRANSFER_BUFFER_SIZE_VALUE));
	}

	public static int getint(String key)
	{
		return ((Number)c.get(key)).intValue();
	}

	public static long getlong(String key)
	{
		return ((Number)c.get(key)).longValue();
	}

	public static String getstring(String key)
	{
		return (String)c.get(key);
	}
}
