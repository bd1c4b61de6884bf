/*
 * Builds file system paths by joining base, folder and name parts as plain strings, and wraps
 * java.io.File calls for streams, existence, creation, renaming, timestamps and listings. Most
 * operations report failure as a Ret from Ret.r and success as null, while the boolean and long
 * helpers swallow exceptions and return false or 0. The central path is getlistofdirs: it
 * normalizes the relative path with cleanrelativepath, then walkdir recurses depth first and
 * records, for each folder, whether its sync flag files for a given sync id exist. No state is
 * kept between calls, so an instance only serves as a receiver.
 */
package io.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class FileTools
{
	/**
	 * Prefixes of the per-folder flag files. walkdir appends the sync id, so folder "docs/" with
	 * sync id "42" is checked for "docs/.syncout_42" and "docs/.syncin_42".
	 */
	public static final String SYNCOUT = ".syncout_";
	public static final String SYNCIN = ".syncin_";
	
	public FileTools()
	{
	}


	/*
	 * Synopsis: Strips off prefix from path.  If path begins with a slash it is stripped off.
	 */

	public static String fix_relative(String prefix, String path)
	{
		// A path shorter than the prefix is returned unchanged, leading slash included, so
		// fix_relative("/base/", "/a") gives "/a".
		if(path.length() < prefix.length())
			return path;
		
		// Example: prefix "/base" and path "/base/x/y" leave "/x/y", and the slash step below
		// turns that into "x/y". A path without the prefix only loses its leading slash.
		if(path.startsWith(prefix))
			path = path.substring(prefix.length());
	
		if(path.length() >= 1 && path.charAt(0) == '/')
			path = path.substring(1);
		
		return path;
	}

	public static String get_relative_from_part_relative(String base, String dir, String path)
	{
		// dir and path are joined before stripping, so base must match the start of dir.
		return fix_relative(base, dir+path);
	}

	public boolean delete(String base, String dir, String path)
	{
		String pathname = Utils.addslash(base+dir+path);
		
		return Utils.delete(new File(pathname));
	}

	/*
	 * Synopsis: Returns an OutputStream on basepath+hash+path+extension.
	 */
	public OutputStream getoutputstream(String basepath, String hash, String path, String extension)
	throws FileNotFoundException
	{
		OutputStream os=null;
		String str=null;
		File f;
		
		// Parts are joined without separators, so callers must supply their own slashes.
		// FileOutputStream truncates an existing file and throws FileNotFoundException if the file
		// cannot be opened.
		str = basepath+hash+path;
		str = str + extension;
		f = new File(str);
		
		os = new FileOutputStream(f);
		
		return os;
	}


	public OutputStream getoutputstream(String basepath, String path) throws FileNotFoundException
	{
		OutputStream os=null;
		String str=null;
		File f;
	
		// Same joining rule as the four-part overload, with no hash or extension.
		str = basepath+path;
		f = new File(str);
		
		os = new FileOutputStream(f);
		
		return os;
	}


	
	/*
	 * Synopsis: 
	 *     Simple routine to get an input stream.
	 */
	public InputStream getinputstream(String dir, String relativename, boolean nothrow)
	throws FileNotFoundException
	{
		InputStream is=null;
		String str=null;
		File f;

		// Opening throws FileNotFoundException when the file is missing or cannot be read.
		str = dir+relativename;
		f = new File(str);
		
		is = new FileInputStream(f);

		return is;
	}
	


	public InputStream getinputstream(String basepath, String hash, String path, String extension)
	throws FileNotFoundException
	{
		InputStream is=null;
		String str=null;
		File f;

		str = basepath+hash+path;
		str = str + extension;
		f = new File(str);

		is = new FileInputStream(f);

		return is;
	}
	
	
	public GregorianCalendar lastmodified(String dir, String path, String filename)
	{
		String str=null;
		File f;
		GregorianCalendar lastmod;
		
		str = dir+path+filename;
		
		f = new File(str);
		
		// File.lastModified yields 0 for a missing file, so that case is converted from 0 instead
		// of failing.
		lastmod = Utils.gregorianfromlong(f.lastModified());

		return lastmod;
	}

	/**
	 * These are inner classes, not static ones, so a FileOSHandle can only be created through a
	 * FileTools instance.
	 */
	public abstract class OSHandle{}
	
	public class FileOSHandle extends OSHandle {
		public OutputStream m_oshandle;
	}

	
	public Ret getlistofdirs(IOLogger logger, String syncid, String basefolder, String relativepath, ArrayList<direntry> dirlist)
	{
		// By default only folders that carry at least one flag file are kept.
		return getlistofdirs(logger, syncid, basefolder, relativepath, dirlist, false);
	}

	public Ret getlistofdirs(IOLogger logger, String syncid, String basefolder, String relativepath, ArrayList<direntry> dirlist, boolean noflag)
	{
		Ret ret;
		
		// Returns null when the whole walk succeeded, or else the first error Ret that stopped it.
		// Entries gathered before an error stay in dirlist.
		ret = walkdir(logger, basefolder, cleanrelativepath(relativepath), syncid, dirlist, noflag);
		if(ret!=null){
			return ret;
		}
		
		return ret;
	}
	
	private Ret walkdir(IOLogger logger, String basefolder, String relativepath, String syncid, ArrayList<direntry> dirlist, boolean noflag)
	{
		Ret ret;
		File f;
		File[] files;
		direntry entry;
		String path, syncoutfile, syncinfile;
		
		path = Utils.addslash(basefolder+relativepath);

		// A missing folder is created first. The mkdirs result is ignored here, and a folder that
		// still does not exist then fails the isDirectory test below.
		if (!exists(basefolder, relativepath)){
			logger.debug("trying to walk a folder that doesn't exist: " + path + "  Creating it.");
			mkdirs(logger, basefolder, relativepath);
		}
		
		if(!isDirectory(basefolder, relativepath)){
			ret = Ret.r(logger, basefolder+relativepath + " is not a folder.");
			return ret;
		}

		syncoutfile = relativepath + SYNCOUT + syncid;
		syncinfile = relativepath + SYNCIN + syncid;
		entry = new direntry();
		entry.syncout = exists(basefolder, syncoutfile);
		entry.syncin = exists(basefolder, syncinfile);
		entry.fullpath = path;
		entry.relativepath = relativepath;
		// With noflag every folder is recorded. Otherwise only folders with a .syncin_ or
		// .syncout_ file for this sync id are recorded, and these are also logged at debug level.
		if (noflag == true)
			dirlist.add(entry);
		
		else{		//only add to dirlist if one of the flags are set
			if ((entry.syncin == true) || (entry.syncout == true)){
				dirlist.add(entry);
				logger.debug("Directory up for inspection: "  + entry.fullpath);
			}
		}
		
		f = new File(path);
		// Only subfolders are listed; plain files are ignored.
		files = f.listFiles(
			new FileFilter()
			{
				public boolean accept(File f)
				{
					return f.isDirectory();
				}
			});
		// an unreadable folder has no subfolders to walk; the rest of the tree still is.
		if (files == null)
			return null;
		
		// Children are walked after their parent entry is added, so dirlist is in pre-order. The
		// first error from any subtree ends the walk and is passed up unchanged.
		for(int i=0; i<files.length; i++){
			ret = walkdir(logger, basefolder, Utils.addslash(Utils.addslash(relativepath) + files[i].getName()), syncid, dirlist, noflag);
			if(ret!=null)
				return ret;
		}
		
		return null; 
	}
	
	
	public Ret getsingledirlist(String basefolder, String relativepath, ArrayList<String> list)
	{
		File f;
		File[]files;
		String path;
		
		// The list is cleared even when the folder cannot be listed, so a missing folder yields an
		// empty list and still returns null.
		list.clear();
		path = basefolder+relativepath;
		
		f = new File(path);
		files = f.listFiles(
			new FileFilter()
			{
				public boolean accept(File f)
				{
					return f.isDirectory();
				}
			});
		
		if(files==null)
			return null;

		// Entries are bare folder names, not full paths.
		for(int i=0; i<files.length; i++)
			list.add(Utils.addslash(files[i].getName()));
		
		return null;
	}
	
	public boolean exists(String dir, String relativepath)
	{
		File f;
		String path;
		boolean b = false;
		
		path = dir+relativepath;
		
		f = new File(path);
		b = Utils.exists(f);
		
		return b;
	}

	
	public Ret mkdirs(IOLogger logger, String dir, String relativepath){
		String path;
		File f;

		path = dir+relativepath;

		f = new File(path);
		try
		{
			// File.mkdirs also returns false when the folder already exists, so calling this on an
			// existing folder yields an error Ret.
			if(!f.mkdirs())
				return Ret.r(logger, "Unable to create folder " + f.getAbsolutePath());
		}
		catch(Throwable ex)
		{
			return Ret.r(logger, "Unable to create folder " + f.getAbsolutePath() + " Error: " + ex.getMessage());
		}
		
		return null;
	}

	public Ret createNewFile(IOLogger logger, String dir, String relativepath)
	{
		String path;
		File f;

		path = dir+relativepath;

		f = new File(path);
		try
		{
			// createNewFile returns false when the file already exists, and that case is reported
			// as an error Ret too.
			if(!f.createNewFile())
				return Ret.r(logger, "Unable to create new file " + f.getAbsolutePath());
		}
		catch(Throwable ex)
		{
			return Ret.r(logger, "Unable to create new file " + f.getAbsolutePath() + " Error: " + ex.getMessage());
		}
		
		return null;
	}
	
	public boolean isDirectory(String dir, String relativepath)
	{
		String path;
		File f;

		path = dir+relativepath;
		
		f = new File(path);
		try
		{
			return f.isDirectory();
		}
		catch(Throwable ex)
		{
		}
		
		return false;
	}

	
	public boolean isFile(String dir, String path, String filename)
	{
		File f;
		String pathname;
		boolean b = false;
		
		pathname = dir+path+filename;
		f = new File(pathname);
		b = f.isFile();
		
		return b;
	}

	public boolean renameTo(String dir, String path, String currentfilename, String newfilename)
	{
		String pathname;
		File f1, f2;
		
		// Both names are resolved inside the same dir+path folder, so this renames in place and
		// cannot move a file between folders.
		pathname = dir+path+currentfilename;
		f1 = new File(pathname);
		pathname = dir+path+newfilename;
		f2 = new File(pathname);

		try
		{
			return f1.renameTo(f2);
		}
		catch(Throwable ex)
		{
		}
		
		return false;
	}

	public long length(String dir, String path, String filename, String extension)
	{
		try
		{
			File f;
			String pathname;
			
			pathname = dir+path+filename;
			pathname = pathname+extension;
			f = new File(pathname);
			// A missing file gives 0 from File.length, the same result as an empty file or any
			// exception.
			return f.length();
		}
		catch(Throwable ex)
		{
		}
		
		return 0;
	}
	
	public Ret listFiles(IOLogger logger, String dir, String path, HashMap<String,Date> filelist)
	{
		try
		{
			String pathname;
			File files[], f;
			
			pathname = dir+path;
			f = new File(pathname);
			// If the folder cannot be listed, files is null and the loop throws. The catch turns
			// that, and any other failure, into an error Ret.
			files = f.listFiles();
			
			filelist.clear();
			
			for(int i=0; i<files.length; i++)
			{
				f = files[i];
				
				// Only regular files enter the map, keyed by bare name with their modification
				// time; subfolders are skipped.
				if(f.isFile())
				{
					Date ts = new Date(f.lastModified());
					filelist.put(f.getName(), ts);
				}
			}
			
			return null;
		}
		catch(Throwable ex)
		{
			return Ret.r(logger, "Unable to read list of files from folder: " + dir + " " + path + " Error: " + ex.getMessage());
		}
	}
	

   // Normalizes a relative path: no leading slash, one trailing slash.
   public String cleanrelativepath(String path)
   {
		path = Utils.safetrim(path);
		path = cleanfilename(path);
		
		// A lone "/" is turned into "" before the leading slash is removed and addslash is
		// applied.
		if(path.equals("/"))
			path = "";
		
		path = Utils.removeleadingslash(path);
		path = Utils.addslash(path);
		
		return path;
   }

   public String cleanfilename(String filename)
   {
 		return Utils.cleanfilename(filename);
   }
	
	public static void main(String args[])
	{
		// Prints cleanfilename results for sample paths with backslashes, "..", "..." and names
		// containing dots, for checking by eye; nothing is asserted.
		FileTools ft = new FileTools();
		
		System.out.println(ft.cleanfilename("\\a\\b\\c\\..\\d\\e"));
		System.out.println(ft.cleanfilename("/a/b/c/../d/e"));
		System.out.println(ft.cleanfilename("/a/../e"));
		System.out.println(ft.cleanfilename("/a/b/..e/f/"));
		System.out.println(ft.cleanfilename("/a/.../c/../d/e"));
		System.out.println(ft.cleanfilename("../a/b/c/../d/e"));
		System.out.println(ft.cleanfilename("/a/b/c/../d/e.."));
		System.out.println(ft.cleanfilename("/a/b/c/../d/e/.."));
		System.out.println(ft.cleanfilename("/a/b/c/../d/e/../../../f../"));
	}
	
	
	public Ret touch(IOLogger logger, String dir, String relativepath)
	{
		Ret ret=null;
		File f;
		GregorianCalendar now;
		
		f = new File(dir, relativepath);

		// An existing path only gets its modification time set to now. A missing one is created
		// empty through createNewFile, and that call's Ret is returned.
		if(exists(dir, relativepath)){
			now = new GregorianCalendar();
			if(!Utils.setlastmodified(f, now.getTimeInMillis())) {
				ret = Ret.r(logger, "Unable to touch time on file: " + f.getAbsolutePath());
			}
		}
		else {
			ret = createNewFile(logger, dir, relativepath);
		}
		
		return ret;
	}
	

	/*
	 * Returns null if no fix can be made.
	 */
	public String fixrelativepath(String badrelativepath, String containingfolder)
	{
		// An absolute path cannot be rebased and yields null. Otherwise the first segment is
		// dropped and the rest is placed under containingfolder: "old/sub/f" with "/new" gives
		// addslash("/new") followed by "sub/f". A path with no slash gives just the folder.
		if(badrelativepath.startsWith("/"))
			return null;
		
		int newloc = badrelativepath.indexOf("/");
		
		if(newloc==-1)
			return Utils.addslash(containingfolder);

		return Utils.addslash(containingfolder) + badrelativepath.substring(newloc+1);
	}

   public boolean setlastmodified(String dir, String path, String filename, long millis)
   {
      try
      {
         // Returns false on any exception or when the timestamp cannot be set.
         File f = new File(dir+path+filename);
         return f.setLastModified(millis);
      }
      catch(Throwable ex)
      {
      }

      return false;
   }
   	
}
