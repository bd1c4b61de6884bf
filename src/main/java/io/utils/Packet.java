/*
 * Holds one message as a function name, an optional binary blob and a map of named typed values,
 * and converts it to and from bytes. serialize_data writes the blob length and the blob, then the
 * function name, then each pipe-delimited name=value field encoded by ZenSerializer.tobytes.
 * unserialize_data reverses that from indata: it walks the pipe-split tokens with
 * ZenSerializer.getnextfield and decodes each value into datapile with unstring. The typed getters
 * read datapile back. expectfunction and expectfunctionorerror check the received function name
 * and report failures as Ret objects, with null meaning success.
 */
package io.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class Packet {
  protected IOLogger log;

  public String function;

  /**
   * Field values keyed by name. HashMap iteration order is unspecified, so fields go out in no
   * fixed order. The reader does not depend on that order, because it stores values by key.
   */
  public HashMap<String, Object> datapile = new HashMap<String, Object>();

  /**
   * Optional raw payload sent ahead of the text part. Null and a zero-length array both serialize
   * as a zero length.
   */
  public byte[] blob;

  /**
   * Upper bound on an incoming blob length, checked before the blob is copied out of indata.
   */
  public static final int MAX_MEMORY_ALLOCATION = 1560576;

  /**
   * Field name under which an error text travels; expectfunction and expectfunctionorerror append
   * it to their messages.
   */
  public static final String ERRORMSG = "em";

  // constructor
  //
  public Packet(IOLogger log) {
    this.log = log;
    this.blob = null;
  }

  // constructor 2
  //
  public Packet(IOLogger log, byte[] indata) {
    this.log = log;
    this.indata = indata;
    this.blob = null;
  }

  // low level - function,data,data,data

  // store a field of data
  //
  public void add(String fieldname, Object object) {
    // Names containing = are dropped silently, because unserialize_data splits each field at its
    // first = to separate the name from the value.
    if (fieldname.contains("="))   return;
    datapile.put(fieldname, object);
  }


  /**
   * The layout is the blob length from Utils.inttobyte, the blob bytes, the function name, then
   * |name=value for each field. For example, no blob, function ping and field count=5 give the
   * zero-length header followed by ping|count=I5. Any exception is logged and yields an empty
   * array. That includes a null function, and a value type tobytes does not handle: tobytes
   * returns null and the write then throws.
   */
  public byte[] serialize_data() {
        try {
          // insert function name at beginning of buffer, maybe additional fields
          ByteArrayOutputStream baos = new ByteArrayOutputStream();

        		  // blob length, or zero
            if (blob!=null) {
          	  baos.write(Utils.inttobyte(blob.length));
          	  baos.write(blob);
           } else {
          	  baos.write(Utils.inttobyte(0));
           }

          // function name
          baos.write(function.getBytes());

          // each data fieldvalue field
          for (String fieldname : datapile.keySet()) {

            Object data = datapile.get(fieldname);

            // Null values are logged and skipped rather than written, so that field is absent on
            // the receiving side.
            if (data==null) {
              log.error("Invalid value in packet, not serializing: "+fieldname);
              continue;
            }

            // delimiter pipe
            baos.write(ZenSerializer.delim.getBytes());

            // field name string
            baos.write(fieldname.getBytes());

            // delimiter equals sign
            baos.write("=".getBytes());

            // serialize the field
            baos.write(ZenSerializer.tobytes(data));

          } // end of loop on each field

          // convert to a byte array
          return baos.toByteArray();

        } catch (Throwable t) {
          log.error("Unable to serialize packet: " + function + " Error: " + t.getMessage());
          return new byte[0];

        }
  }




  /**
   * Raw bytes to parse, set by the second constructor. unserialize_data clears it once the text
   * part has been extracted, so a second call needs fresh input.
   */
  public byte[] indata=null;

  // returns null for OK, a Ret with the error message otherwise
  //
  public Ret unserialize_data() {


    // nextposint holds the single cursor shared by every getnextfield call in this parse.
    // dataarray receives one token per call and is empty once the tokens run out.
    ArrayList<Integer> nextposint = new ArrayList<Integer>();
    ArrayList<String> dataarray = new ArrayList<String>();

        // get blob len
    int bloblen = Utils.bytetoint(Arrays.copyOfRange(indata, 0, 4));
    // A zero length leaves blob as it was. A positive length is checked against the cap before the
    // copy, so an oversized header is rejected without allocating.
    if (bloblen> 0) {

    	if (bloblen> MAX_MEMORY_ALLOCATION) {
    		return Ret.r(log, "Invalid incoming packet, blob len > max allowed: "+MAX_MEMORY_ALLOCATION);
    	}

      blob = Arrays.copyOfRange(indata, 4, 4+bloblen );
    }

    // get the following data
    String rawdata;
		try {
	        // Everything after the blob is decoded with the platform default charset, matching the
	        // getBytes calls on the writing side.
	        rawdata = new String(Arrays.copyOfRange(indata, 4 + bloblen, indata.length));

		} catch (Throwable t) {

			log.error("Exception in unserialize_data. Cause: "+Utils.getcause(t)+" Error: "+t.getMessage()+" Stacktrace: "+Utils.getstacktrace(t));
			log.debug("Here's the packet: ");
			Utils.dumpbytes(log, indata);
			return Ret.r(log, "Invalid incoming packet, couldn't parse it.");
		}
	  indata =null;



		// get the function, the next data entry



    String[] fields = rawdata.split(Utils.regexify(ZenSerializer.delim));

    // retrieve the function
    Ret ret = ZenSerializer.getnextfield(fields, nextposint, dataarray);
    if (ret!=null) return ret;
    if (dataarray.size()==0) {
   	 return Ret.r(log, "Invalid data stream, missing function.");
    }
    // The first token is taken whole as the function name; it is not split at =.
    this.function = dataarray.get(0);

    	// get the rest of the fields
    datapile.clear();

  	// get the next data field
    ret = ZenSerializer.getnextfield(fields, nextposint, dataarray);
    if (ret!=null) return ret;


    // Loops until getnextfield empties dataarray. With tokens [ping, count=I5] the loop runs once
    // and stores count as Integer 5.
    while (dataarray.size()>0) {

    	String fieldstring = dataarray.get(0);
    	ArrayList<Object> keypair = new  ArrayList<Object>();

      // get the key
    	int pos = fieldstring.indexOf("=");
    	// A token without = stops parsing with an error. Fields already read stay in datapile.
    	if (pos==-1)  return Ret.r(log, "Invalid data string, missing key");

      String key = fieldstring.substring(0,pos);
      // The name ends at the first =, so the value part may itself contain = characters.
      fieldstring = fieldstring.substring(pos+1);

      // Passing null as the expected type accepts whatever type code the value carries.
      Ret uns = ZenSerializer.unstring(log, fieldstring, keypair, null);
      if (uns!=null) return uns;

      // A repeated field name overwrites the earlier value.
      datapile.put(key, keypair.get(0));

      ret = ZenSerializer.getnextfield(fields, nextposint, dataarray);
      if (ret!=null) return ret;
    }

    indata = null;
    return null;
  }

  /**
   * Last type-mismatch message set by the typed getters. It is never reset, so it only shows that
   * some read failed at some point.
   */
  public String datapilereaderror;

  /**
   * Each typed getter returns null both for a missing key and for a value of the wrong type. Only
   * the wrong-type case logs and sets datapilereaderror.
   */
  public Boolean getboolean(String key) {
    Object o = datapile.get(key);
    if (o==null)  return null;
    if (!(o instanceof Boolean)) {
      Class c = o.getClass();
      datapilereaderror= "Bad data in datapile, expected Boolean got "+c.getName();
      log.error(datapilereaderror);
      return null;
    }
      return (Boolean)o;
  }
  public String getstring(String key) {
    Object o = datapile.get(key);
    if (o==null)  return null;
    if (!(o instanceof String)) {
	      Class c = o.getClass();
	      datapilereaderror= "Bad data in datapile, expected String got "+c.getName();
	      log.error(datapilereaderror);
	      return null;
    }
    return (String)o;
  }
  // get a string, but return empty instead of null
  public String getstringn(String key) {
    String s = this.getstring(key);
    if (s==null) return "";
    return s;
  }

  public byte[] getbytearray(String key) {
    Object o = datapile.get(key);
    if (o==null)  return null;
    if (!(o instanceof byte[])) {
	      Class c = o.getClass();
	      datapilereaderror= "Bad data in datapile, expected byte[] got "+c.getName();
	      log.error(datapilereaderror);
	      return null;
    }
    return (byte[])o;
  }
    public Date getdate (String key) {
      Object o = datapile.get(key);
      if (o==null)   return null;
      if (!(o instanceof Date)) {
    	  Class c = o.getClass();
	      datapilereaderror= "Bad data in datapile, expected Date got "+c.getName();
	      log.error(datapilereaderror);
	      return null;
      }
      return (Date)o;
    }
    public Integer getint4(String key) {
      Object o = datapile.get(key);
      if (o==null)  return null;
      if (!(o instanceof Integer)) {
	      Class c = o.getClass();
	      datapilereaderror= "Bad data in datapile, expected Integer got "+c.getName();
	      log.error(datapilereaderror);
	      return null;
    }
    return (Integer)o;
  }
  public Long getlong8(String key) {
    Object o = datapile.get(key);
    if (o==null)  return null;
    if (!(o instanceof Long)) {
	      Class c = o.getClass();
	      datapilereaderror= "Bad data in datapile, expected Long got "+c.getName();
	      log.error(datapilereaderror);
	      return null;
    }
    return (Long)o;
  }



/**
 * Returns null only when function matches exactly. A blank or null function gives a "got nothing"
 * message. Otherwise any em field is appended to explain the mismatch.
 */
public Ret expectfunction(String expectedaction) {

	String fn = Utils.safetrim(function);
	if (fn.length()==0)  return Ret.r(log, "Expected "+expectedaction+" got nothing in function");
	// The blank check uses the trimmed copy, but this comparison uses function untrimmed, so
	// surrounding spaces count as a mismatch.
	if (function.equals(expectedaction)) return null;

	// show the error, if any
	String err = getstringn(ERRORMSG);
	if (err.length()>0) { err = ". Error: "+err; }
	return Ret.r(log, "Expected "+expectedaction+" got "+function+err);
}

/**
 * Like expectfunction, but a function equal to expectedaction2 is treated as the peer's error
 * reply and its em text is reported.
 */
public Ret expectfunctionorerror(String expectedaction, String expectedaction2) {

	String fn = Utils.safetrim(function);
	if (fn.length()==0)  return Ret.r(log, "Expected "+expectedaction+" got nothing in function");
	if (function.equals(expectedaction)) return null;
	if (function.equals(expectedaction2)) {
		String err = getstringn(ERRORMSG);
		return Ret.r(log, "Got expected error response "+expectedaction2+". Error msg: "+err);
	}

	return Ret.r(log, "Expected response "+expectedaction+" or "+expectedaction2+" got: "+function);
}



  // display
  public String toString() {
    return Packet.display(this);
  }

  /**
   * Null values print as [null]; other values use their toString, so a byte[] shows its type and
   * identity hash rather than its content.
   */
  public static String display(Packet packet) {

    // get function
    String fname = packet.function;

    // get blob size
    String blobmessage = packet.blob==null ? "No blob" : "Blob is "+packet.blob.length+" bytes";

    String datamessage = "";
    for (String key : packet.datapile.keySet()) {
  	  Object o = packet.datapile.get(key);
  	  if (o==null) o="[null]";
  	  datamessage += ", "+key+"="+o.toString();
  	  }

    return "Function: "+fname+". "+blobmessage+datamessage;
  }

}
