/*
 * Writes leveled, timestamped log lines to a file opened in append mode with auto-flush, or to
 * standard output when the file name is "stdout" or the file cannot be opened. Every leveled or
 * logmsg write compares the day of the month with lastlogday. On a change, rolllog renames the
 * file with a date suffix and reopens it, and cleanoldlogs then deletes rolled copies older than
 * keeprolledlogdays. setuprolling seeds lastlogday from the first line of an existing file before
 * the writer opens. rolllock is static, so all loggers in the process serialize their writes and
 * rolls on one lock.
 */
package io.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

public class IOLogger {
 /**
  * Levels rise with severity. A message is written only when the logger's level is at or below the
  * message's level, so a logger set to INFO drops debug calls.
  */
 public static final int DEBUG = 0;
 public static final int INFO = 1;
 public static final int ERROR = 2; 
 public static final int HIGH = ERROR;  

 /**
  * Shared by every instance, so two loggers writing different files still never write or roll at
  * the same moment.
  */
 protected static Object rolllock = new Object(); 
 protected PrintWriter out;
 /**
  * Stays -1 until setuprolling sets it. A value of -1 makes the first write roll the file.
  */
 protected int lastlogday = -1;
 protected String savefilename;
 private int level;
 protected String appname;
 
 public IOLogger() { 
 }
 
 public IOLogger(String filename, int level, String appname) {
   this.level = level;
   this.savefilename = filename;
   this.appname = appname;
   // With "stdout", out stays null, setuprolling is skipped and every write goes to System.out. An
   // IOException while opening the file leads to the same fallback.
   if(savefilename.equals("stdout"))
    {
      out=null; 
      return;
    }
   try
     {
      setuprolling();
      out = new PrintWriter(
       new BufferedWriter(new FileWriter(filename,true)),true);
     }
   catch (IOException ioe)
     {
      out=null;
     }
  }
  
 
 private int keeprolledlogdays = 7;
 public void setkeeprolledlogdays(int value) {
  keeprolledlogdays = value;
 }

 // Takes the last logged day from the first line of an existing log file.
 protected void setuprolling()
 {
  try
  {
    GregorianCalendar now = new GregorianCalendar();
    
    File f = new File(savefilename);
    if (f.exists()) {
      String line = null;
      FileInputStream fis = null;
      BufferedReader br = null;
      try
      {
      fis = new FileInputStream(savefilename);  
      br = new BufferedReader(new InputStreamReader(fis));
      line= br.readLine();
      if (line == null) {
        lastlogday = now.get(Calendar.DAY_OF_MONTH);
      } else {      
        // Characters 8 to 10 hold the day in the leader that dateformat writes, the DD of
        // "YYYY-MM-DD ...". An empty or unparsable line falls back to today. A first line shorter
        // than ten characters throws; that exception is swallowed and lastlogday stays -1.
        lastlogday = Utils.val(line.substring(8, 10));
        if (lastlogday == Utils.badstring)
          lastlogday = now.get(Calendar.DAY_OF_MONTH);
      } 
      } finally {
      if (br != null)  
        br.close();      
      }
    } else {
      lastlogday = now.get(Calendar.DAY_OF_MONTH);
    }
  } catch (Exception ex) {
  }
 }
 
 public void debug(String msg) {
   if (level<=DEBUG) 
    log(DEBUG, msg);
 }
 public void info(String msg) {
  if (level<=INFO) 
    log(INFO, msg);
 }
 public void logmsg(String s) {
  synchronized(rolllock) {
   GregorianCalendar now = new GregorianCalendar();
   if (lastlogday!=now.get(Calendar.DAY_OF_MONTH)) 
    rolllog();   
   lastlogday = now.get(Calendar.DAY_OF_MONTH);
   Date d = new Date();
   // Unlike log, this path has no level filter and uses a short US-locale stamp instead of the
   // leader.
   SimpleDateFormat sdf = new SimpleDateFormat("MMM dd h:mma", Locale.US);
   String myString = sdf.format(d);
   s = myString+" "+s;
   if (out == null)
    System.out.println(s);
   else
    out.println(s);
  }
 }
 public void error(String msg) {
  if (level<=ERROR) 
    log(ERROR, msg);
 }
 @Deprecated
 public void high(String msg) {
  error(msg);
 }
 
 
 private String leader(int lvl, String msg) {
  String fmt = "DEBUG";
  if (lvl >= 1) fmt = "INFO ";
  if (lvl >= 2) fmt = "ERROR";
  String date = dateformat(new Date());
  String token = Thread.currentThread().getName();
  // Layout: the full timestamp, the app name, the thread name and id padded with Utils.dotpad,
  // then the level tag.
  String leader = date + " " + appname + " ("+Utils.dotpad(token,12) + " " +Utils.dotpad(""+Thread.currentThread().getId(),2)+ "): [" + fmt + "] ";
  return leader;
 }

 public void   addtoarray(String msg, ArrayList<String> a) {
   if (msg != null){
     // Always uses the DEBUG tag and ignores the logger's level.
     String output = leader(DEBUG, msg) + msg;
     a.add(output);
   }
 }
  
 public void logarray(ArrayList<String> a) {  
  // Lines are written under one lock so they stay together. No roll check is made here.
  synchronized(rolllock) {
  Iterator<String> it = a.iterator();   
  while (it.hasNext()) {
   String s = it.next();   
   if (out == null)
     System.out.println(s);
   else
     out.println(s);
   }
  }
 }
 
 protected void log(int lvl, String msg) {
  if ( msg == null ) return;
  synchronized(rolllock) {
    GregorianCalendar now = new GregorianCalendar();
    if (lastlogday!=now.get(Calendar.DAY_OF_MONTH)) 
      rolllog();   
    lastlogday = now.get(Calendar.DAY_OF_MONTH);
    String leading = leader(lvl, msg);
    // Each CR/LF-separated piece gets the same leader, and every piece after the first also gets
    // "+ ", so "a\nb" becomes two lines ending in "a" and "+ b". StringTokenizer drops empty
    // pieces, so blank lines vanish.
    StringTokenizer st = new StringTokenizer(msg, "\r\n");
    int count=0;
    while(st.hasMoreTokens()) {
      StringBuffer sb = new StringBuffer(150);
      sb.append(leading);
      String s = st.nextToken();
      if (count++ > 0)
        sb.append("+ ");
      sb.append(s);
      if (out == null)
        System.out.println(sb.toString());
      else
        out.println(sb.toString());
      }
  }
 }

 protected String dateformat(Date d) {
  GregorianCalendar g = new GregorianCalendar();
  g.setTime(d); 
  StringBuffer sb = new StringBuffer();
  sb.append(g.get(Calendar.YEAR));   
  sb.append("-");
  sb.append(Utils.zfill(g.get(Calendar.MONTH)+1));   
  sb.append("-");
  sb.append(Utils.zfill(g.get(Calendar.DAY_OF_MONTH)));   
  sb.append(" "); 
  sb.append(Utils.zfill(g.get(Calendar.HOUR_OF_DAY)));   
  sb.append(":");
  sb.append(Utils.zfill(g.get(Calendar.MINUTE)));   
  sb.append(":");
  sb.append(Utils.zfill(g.get(Calendar.SECOND)));   
  sb.append(",");
  // Milliseconds are padded to three digits: 7 gives "007" and 45 gives "045".
  int ms = g.get(Calendar.MILLISECOND);
  StringBuffer ms_str = new StringBuffer();
  if (ms < 10) ms_str.append("0");
  if (ms < 100) ms_str.append("0");
  ms_str.append(""+ms);
  sb.append(ms_str);
  return sb.toString();
 }

 protected Date undateformat(String s) {  
  if (s.length() < 1 ) return null;  
  // Takes the suffix after a rolled log's name, such as ".YYYY-MM-DD". Returns null when the
  // suffix is too short or a field does not parse.
  if (s.charAt(0)=='.') s = s.substring(1);  // strip off prefix.
  if (s.length() < 10) return null;  
  int year = Utils.val(s.substring(0,4)); 
  if (year == Utils.badstring) return null;  
  int mon = Utils.val(s.substring(5,7));
  if (mon == Utils.badstring) return null;
  // GregorianCalendar months are zero-based, which mirrors the +1 in dateformat.
  mon--;
  int day = Utils.val(s.substring(8,10)); 
  if (day == Utils.badstring) return null;  
  GregorianCalendar g = new GregorianCalendar(year, mon, day);
  return g.getTime();
 }
 
 public void close() {
  if (out!=null)
   out.close();
 }
 
 protected void rolllog() {
  if (savefilename.equals("stdout"))
   return;
  
  synchronized(rolllock) {
  try {  
   if (out != null)
    out.close();
  String fname = savefilename;
  File f = new File(fname);
  if (f.exists()) {
   // The suffix is the date at roll time, taken as the first ten characters of dateformat output.
   String newsavefilename = dateformat(new Date()).substring(0,10);
   String newname = fname + "."+newsavefilename;
   File ef = new File(newname);
   f.renameTo(ef);
  }
  } catch (Exception e) {
  } finally {
  // Reopening in finally means a failed close or rename still leaves a writer, or leaves out null
  // with stdout output if the file cannot be opened.
  try {
  out= new PrintWriter(
   new BufferedWriter(new FileWriter(savefilename,true)),true);
  }
  catch (Exception e) {
   out = null;
  } }
  }
  cleanoldlogs();
 }

 private class logfinder implements FileFilter {
  private String logfilename;
  private Date deletebeforedate;
  public logfinder(String logfilename, Date deletebeforedate) {
   this.logfilename = logfilename;
   this.deletebeforedate = deletebeforedate;
  }
  
  public boolean accept(File f) {
   String filename = f.getName();
   // The name must be longer than the live log's name, so the current file itself is never
   // accepted.
   if (filename.length() <= logfilename.length()) return false;
   if (!filename.substring(0,logfilename.length()).equals(logfilename)) 
    return false;   
   String dateportion = filename.substring(logfilename.length());
   Date logdate = IOLogger.this.undateformat(dateportion);   
   if (logdate==null) return false;
   if (logdate.before(deletebeforedate))
    return true;
   else
    return false;
  } 
 }
  
 private void cleanoldlogs() {
  int i = savefilename.lastIndexOf("/");
  // A file name without "/" gives no folder to scan, so no cleanup happens.
  if (i==-1) return;
  String dir = savefilename.substring(0,i);
  String logname = savefilename.substring(i+1);

  GregorianCalendar g = new GregorianCalendar();
  // The cutoff keeps the current time of day, while parsed dates fall at midnight. So with 7 days,
  // a copy dated seven days back is already removed.
  g.add(Calendar.DAY_OF_MONTH, -keeprolledlogdays);
  Date d = g.getTime();
  
  File folder = new File(dir);  
  File[] deadlogs = folder.listFiles(new logfinder(logname,d));  
  for(int j=0; j<deadlogs.length; j++ ) {
   try {
    deadlogs[j].delete();      
   }
   catch(Throwable t) {
   }
  }  
 }

 public static void main(String args[]) {
   // Writes 100 INFO lines to a file under /tmp as a quick manual check.
   IOLogger x = new IOLogger("/tmp/iologger.log",IOLogger.DEBUG,"logtest");
   for(int i=0; i<100; i++) x.info("line "+i);
   x.close();
 }
  
}
