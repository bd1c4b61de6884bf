package net.galnevan;

/**
 * Called by zutils.findgroupnodes once for each node found, with n set to that node.
 */
public abstract class findnodecallback<T>
{
	public node n = null;

	public abstract T call();
}
