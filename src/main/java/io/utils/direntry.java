/*
 * Plain holder for a full path, a relative path and two sync flags, shown by toString.
 */
package io.utils;

public class direntry {

	public String fullpath;
	public String relativepath;
	
	public boolean syncin;
	public boolean syncout;
	
	public String toString() {
		return fullpath+" in: "+syncin+" out: "+syncout;
		
	}
}
