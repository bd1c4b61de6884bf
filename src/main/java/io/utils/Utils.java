package io.utils;

import java.io.Closeable;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Static helpers. Text helpers treat null as the empty string unless noted.
 */
public class Utils {

	/**
	 * Returned by the number parsers when the text is not a number.
	 */
	public static final int badstring = Integer.MIN_VALUE;

	private static final char[] hexdigits = "0123456789abcdef".toCharArray();

	public static String safetrim(String s) {
		if (s==null) return "";
		return s.trim();
	}

	// "" becomes "/", so a blank folder name is one character long.
	public static String addslash(String s) {
		if (s==null) s = "";
		if (s.endsWith("/")) return s;
		return s+"/";
	}

	public static String removeleadingslash(String s) {
		if (s==null) return "";
		int i=0;
		while (i<s.length() && s.charAt(i)=='/') i++;
		return s.substring(i);
	}

	/**
	 * Backslashes become slashes, "//" and "." are dropped, ".." removes the previous segment and
	 * is dropped when there is none, so the result never climbs above its start. A leading slash
	 * is kept. A trailing slash is kept when the input names a folder: it ends with "/", "." or
	 * "..". Example: "/a/b/c/../d/e/.." gives "/a/b/d/".
	 */
	public static String cleanfilename(String filename) {
		if (filename==null) return "";
		String s = filename.replace('\\', '/');
		boolean leading = s.startsWith("/");

		ArrayList<String> parts = new ArrayList<String>();
		boolean folder = false;
		for (String seg : s.split("/")) {
			folder = false;
			if (seg.length()==0) continue;
			if (seg.equals(".")) { folder = true; continue; }
			if (seg.equals("..")) {
				folder = true;
				if (parts.size()>0) parts.remove(parts.size()-1);
				continue;
			}
			parts.add(seg);
		}
		if (s.endsWith("/")) folder = true;

		StringBuilder sb = new StringBuilder();
		if (leading) sb.append('/');
		for (int i=0; i<parts.size(); i++) {
			if (i>0) sb.append('/');
			sb.append(parts.get(i));
		}
		// An empty result gets no slash, so "./" stays relative.
		if (folder && parts.size()>0) sb.append('/');
		return sb.toString();
	}

	// Returns badstring when s is null or not an int.
	public static int val(String s) {
		return val(s, badstring);
	}

	public static int val(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Throwable t) {
			return def;
		}
	}

	public static long lval(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Throwable t) {
			return def;
		}
	}

	public static int safeint(Integer i) {
		if (i==null) return badstring;
		return i;
	}

	public static long safelong(Long l) {
		if (l==null) return badstring;
		return l;
	}

	// "on" is what an HTML checkbox sends.
	public static boolean boolify(String s) {
		s = safetrim(s).toLowerCase(Locale.US);
		return s.equals("true") || s.equals("on") || s.equals("yes") || s.equals("1");
	}

	public static String unboolify(boolean b) {
		return b ? "true" : "false";
	}

	public static String htmlescape(String s) {
		if (s==null) return "";
		StringBuilder sb = new StringBuilder(s.length()+16);
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// At least two digits: 7 gives "07".
	public static String zfill(int i) {
		String s = ""+i;
		if (s.length()<2) s = "0"+s;
		return s;
	}

	// Pads with "." or cuts, so the result is exactly n characters.
	public static String dotpad(String s, int n) {
		if (s==null) s = "";
		if (n<0) n = 0;
		if (s.length()>=n) return s.substring(0, n);
		StringBuilder sb = new StringBuilder(s);
		while (sb.length()<n) sb.append('.');
		return sb.toString();
	}

	public static String maxout(String s, int n) {
		if (s==null) return "";
		if (n<0) n = 0;
		if (s.length()<=n) return s;
		return s.substring(0, n);
	}

	// Formats are built per call since SimpleDateFormat is not thread safe.
	public static String rfc822date(Date d) {
		if (d==null) return "";
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(d);
	}

	public static String gethumanreadabledate(Date d) {
		if (d==null) return "";
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	public static GregorianCalendar gregorianfromlong(long millis) {
		GregorianCalendar g = new GregorianCalendar();
		g.setTimeInMillis(millis);
		return g;
	}

	// Big-endian, 4 bytes.
	public static byte[] inttobyte(int i) {
		return new byte[] { (byte)(i>>>24), (byte)(i>>>16), (byte)(i>>>8), (byte)i };
	}

	// Reads the first 4 bytes, big-endian.
	public static int bytetoint(byte[] b) {
		return ((b[0]&0xff)<<24) | ((b[1]&0xff)<<16) | ((b[2]&0xff)<<8) | (b[3]&0xff);
	}

	// Lower-case hex, two digits a byte.
	public static String bytestohexstring(byte[] b) {
		if (b==null) return "";
		StringBuilder sb = new StringBuilder(b.length*2);
		for (byte x : b) {
			sb.append(hexdigits[(x>>4)&0xf]);
			sb.append(hexdigits[x&0xf]);
		}
		return sb.toString();
	}

	// Returns null for an odd length or a character that is not a hex digit.
	public static byte[] hextobyte(String s) {
		if (s==null || s.length()%2!=0) return null;
		byte[] b = new byte[s.length()/2];
		for (int i=0; i<b.length; i++) {
			int hi = Character.digit(s.charAt(2*i), 16);
			int lo = Character.digit(s.charAt(2*i+1), 16);
			if (hi<0 || lo<0) return null;
			b[i] = (byte)((hi<<4)|lo);
		}
		return b;
	}

	/**
	 * "\" becomes "\\" and "|" becomes "\p", so no pipe is left for Packet to split on.
	 * unescapepipe reverses it.
	 */
	public static String escapepipe(String s) {
		if (s==null) return "";
		return s.replace("\\", "\\\\").replace("|", "\\p");
	}

	// Scans left to right. A backslash before anything else, or at the end, is kept as is.
	public static String unescapepipe(String s) {
		if (s==null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			if (c=='\\' && i+1<s.length()) {
				char n = s.charAt(i+1);
				if (n=='\\') { sb.append('\\'); i++; continue; }
				if (n=='p') { sb.append('|'); i++; continue; }
			}
			sb.append(c);
		}
		return sb.toString();
	}

	// The literal text as a regex.
	public static String regexify(String s) {
		return Pattern.quote(s);
	}

	// Class and message of the innermost cause.
	public static String getcause(Throwable t) {
		if (t==null) return "";
		Throwable root = t;
		// the count guards against a cycle of causes
		for (int i=0; i<100 && root.getCause()!=null && root.getCause()!=root; i++) {
			root = root.getCause();
		}
		return root.toString();
	}

	public static String getstacktrace(Throwable t) {
		if (t==null) return "";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	// Hex dump at debug level, 16 bytes a line, each line led by its offset.
	public static void dumpbytes(IOLogger log, byte[] b) {
		if (log==null || b==null) return;
		for (int i=0; i<b.length; i+=16) {
			StringBuilder sb = new StringBuilder();
			sb.append(String.format("%08x ", i));
			for (int j=i; j<i+16 && j<b.length; j++) {
				sb.append(' ');
				sb.append(hexdigits[(b[j]>>4)&0xf]);
				sb.append(hexdigits[b[j]&0xf]);
			}
			log.debug(sb.toString());
		}
	}

	// Interruption is ignored.
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static boolean exists(File f) {
		try {
			return f.exists();
		} catch (Throwable t) {
			return false;
		}
	}

	public static boolean delete(File f) {
		try {
			return f.delete();
		} catch (Throwable t) {
			return false;
		}
	}

	public static boolean setlastmodified(File f, long millis) {
		try {
			return f.setLastModified(millis);
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Unlike FileTools.mkdirs, a folder that already exists is success. Returns a Ret when the
	 * folder is not there afterwards.
	 */
	public static Ret mkdirs(IOLogger log, File f) {
		try {
			if (f.isDirectory()) return null;
			f.mkdirs();
			if (f.isDirectory()) return null;
		} catch (Throwable t) {
			return Ret.r(log, "Unable to create folder "+f.getAbsolutePath()+" Error: "+t.getMessage());
		}
		return Ret.r(log, "Unable to create folder "+f.getAbsolutePath());
	}

	// Null-safe; errors on close are ignored.
	public static void closestream(Closeable c) {
		if (c==null) return;
		try {
			c.close();
		} catch (Throwable t) {
		}
	}

}
