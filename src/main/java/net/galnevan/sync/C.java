/*
 * Adds the two sync thread-pool sizes to the constant table inherited from net.galnevan.C, and
 * makes every getter and overridevalue register them before their first access.
 */
package net.galnevan.sync;

/**
 * Sync-specific configuration constants, registered in the base constant table on first use.
 */
public class C extends net.galnevan.C
{

    /**
     * Flag that setall sets; each public method checks it first, so the defaults are put in place
     * before any read or override.
     */
    private static boolean init = false;

    public static final String MAX_THREADS_FOR_PROCESSING_GROUPS = "MAX_THREADS_FOR_PROCESSING_GROUPS";
    public static final int MAX_THREADS_FOR_PROCESSING_GROUPS_VALUE = 1;

    public static final String MAX_THREADS_FOR_PROCESSING_PEERS = "MAX_THREADS_FOR_PROCESSING_PEERS";
    public static final int MAX_THREADS_FOR_PROCESSING_PEERS_VALUE = 3;

    /**
     * Stores 1 under the group-thread key and 3 under the peer-thread key, using c.put.
     */
    protected static void setall()
    {
        c.put(MAX_THREADS_FOR_PROCESSING_GROUPS, new Integer(MAX_THREADS_FOR_PROCESSING_GROUPS_VALUE));
        c.put(MAX_THREADS_FOR_PROCESSING_PEERS, new Integer(MAX_THREADS_FOR_PROCESSING_PEERS_VALUE));
      
    	init = true;
    }

	public static int getint(String key)
	{
        if (!init)
            setall();

		return net.galnevan.C.getint(key);
	}

	public static long getlong(String key)
	{
        if (!init)
            setall();

		return net.galnevan.C.getlong(key);
	}

	public static String getstring(String key)
	{
        if (!init)
            setall();

		return net.galnevan.C.getstring(key);
	}

	/**
	 * setall runs before the put. Once init is set, setall never runs again, so it cannot later
	 * overwrite this override with the default.
	 */
	public static void overridevalue(String key, Object val)
	{
		if (!init)
            setall();

		c.put(key, val);
	}
}
