/*
 * Encodes single values as text tagged by a one-letter type code and decodes them back. It also
 * walks an array of pipe-separated tokens using a cursor that the caller holds. tobytes produces
 * the tagged form, and unstring reverses it, checking against an optional expected type.
 * getnextfield hands out one token per call, and getnextfielddata combines getnextfield with
 * unstring. Failures come back as logged Ret objects, with null meaning success.
 */
package io.utils;

import java.util.ArrayList;
import java.util.Date;

public class ZenSerializer {


	/**
	 * Field separator. String values pass through Utils.escapepipe on write and Utils.unescapepipe
	 * on read. Readers run it through Utils.regexify before String.split, since | is a regex
	 * metacharacter.
	 */
	public final static String delim =  "|";

	/**
	 * Type codes written as the first character of each encoded value.
	 */
	public final static char TYPE_BOOLEAN = 'B';
	public final static char TYPE_INT4 = 'I';
	public final static char TYPE_LONG8 = 'L';
	public final static char TYPE_DATE = 'D';
	public final static char TYPE_STRING = 'S';
	public final static char TYPE_BYTEARRAY = 'A';

	/**
	 * Examples: true gives Bt, Integer 42 gives I42, a Date gives D plus its epoch milliseconds, a
	 * string gives S plus the escaped text, and a byte array gives A plus the
	 * Utils.bytestohexstring output. Null and unhandled types return null.
	 */
	public static byte[] tobytes(Object val) {
		if (val==null) return null;
		String s = "";
	  if (val instanceof Boolean) { s += ZenSerializer.TYPE_BOOLEAN; Boolean v = (Boolean)val;
		s += v ? "t" : "f";
		return s.getBytes();
	  } 
	  else if (val instanceof Integer) { s+= ZenSerializer.TYPE_INT4; int v = (Integer)val;
	    s+= v;
		return s.getBytes();
	  } 
	  else if (val instanceof Long) { 
	    s+= ZenSerializer.TYPE_LONG8;
	    Long v = (Long)val;
	    s+= v;
	    return s.getBytes();
	  } 
	  else if (val instanceof java.util.Date) { 
	    s+= ZenSerializer.TYPE_DATE;
		Date v = (Date)val;
		s+= v.getTime();
		return s.getBytes();
	  } 
	  else if (val instanceof String) { 
	    s+= ZenSerializer.TYPE_STRING;
		String v = (String)val;
		v=Utils.escapepipe(v);
        s+= v;
	    return s.getBytes();
	  } 
	  else if (val instanceof byte[]) { 
	    s+= ZenSerializer.TYPE_BYTEARRAY;
	    byte[] v = (byte[])val;
	    s+= Utils.bytestohexstring(v);
	    return s.getBytes();
	  } 
		return null; // nothing to write, object unrecognized
	}


	// pick out the next field of the array
	// the next position is stored in nextposi
	// output is left empty when past the end of the array
	public static Ret getnextfield(String[] array, ArrayList<Integer> nextposi, ArrayList<String> output) {
		// The cursor lives in element 0 of nextposi and is created at 0 on first use. A cursor of
		// -1 marks the array as exhausted, so later calls keep returning an empty output. For
		// [ping, a=Bt], successive calls yield ping (cursor 1), then a=Bt (cursor 2), then an
		// empty output (cursor -1). Every path returns null, so callers detect the end only by the
		// empty output.
		int nextpos=0;
		if (nextposi.size()==0) { nextposi.add(0); } else {
			nextpos=nextposi.get(0);
		}
		if (nextpos == -1) {
			output.clear();
			return null;
		}
		
		// past the end of the array?
		if (nextpos >= array.length) {
			nextposi.set(0, -1);
			output.clear();
	    	return null; 
		} 

		// get the next token
		String nexttoken = array[nextpos++];

		// store it in the output and return
		nextposi.set(0, nextpos);
		output.clear();
		output.add(nexttoken);
		return null;
	}

	public static Ret unstring(IOLogger log, String rawdata, ArrayList<Object> outputval, Object expectedtype) {

		// Blank input is rejected before the type code is read.
		if (Utils.safetrim(rawdata).length()<1) return Ret.r(log, "Bad protocol, no data incoming, no data to unserialize.");

		Object outobject = null;
		char typecode = rawdata.charAt(0);

		// chop off the code
		rawdata = rawdata.substring(1);

		switch (typecode) {
		case TYPE_BOOLEAN:
			// expectedtype is a sample instance, not a Class. Null accepts any code; otherwise the
			// sample must be an instance of the type this code decodes to.
			if (!((expectedtype == null) || (expectedtype instanceof Boolean))) {
				return Ret.r(log, "Invalid data stream. Got boolean, expected "+displaytype(expectedtype));
			}
			// Only exactly t decodes as true; any other text, including an empty one, decodes as
			// false.
			boolean boolval = rawdata.equals("t");
			outobject = boolval;
			break;
		case TYPE_BYTEARRAY:
			if (!((expectedtype == null) || (expectedtype instanceof byte[]))) {
				return Ret.r(log, "Invalid data stream. Got bytearray, expected "+displaytype(expectedtype));
			}

			byte[] bytedata = Utils.hextobyte(rawdata);
			outobject = bytedata;
			break;
		case TYPE_DATE:
			if (!((expectedtype == null) || (expectedtype instanceof Date))) {
				return Ret.r(log, "Invalid data stream. Got date, expected "+displaytype(expectedtype));
			}
			// a date is a long
			long datetime;
			try {
				// Dates travel as epoch milliseconds, matching Date.getTime on the writing side.
				datetime = Long.parseLong(rawdata);
			} catch (Throwable t) {
				return Ret.r(log, "Invalid data stream. date not numeric: "+rawdata);
			}
			Date serverdate = new Date();
			serverdate.setTime(datetime);

			outobject = serverdate;
			break;
		case TYPE_INT4:
			if (!((expectedtype == null) || (expectedtype instanceof Integer))) {
				return Ret.r(log, "Invalid data stream. Got int, expected "+displaytype(expectedtype));
			}
			try {
				// Overflowing or non-numeric text throws NumberFormatException, which becomes an
				// error Ret.
				int intval = Integer.parseInt(rawdata);
				outobject = intval;
			} catch (Throwable t) {
				return Ret.r(log, "Invalid data stream. int not numeric: "+rawdata);
			}
			break;
		case TYPE_LONG8:
			if (!((expectedtype == null) || (expectedtype instanceof Long))) {
				return Ret.r(log, "Invalid data stream. Got long, expected "+displaytype(expectedtype));
			}
			try {
				long longval = Long.parseLong(rawdata);
				outobject = longval;
			} catch (Throwable t) {
				return Ret.r(log, "Invalid data stream. long not numeric: "+rawdata);
			}
			break;
		case TYPE_STRING:
			if (!((expectedtype == null) || (expectedtype instanceof String))) {
				return Ret.r(log, "Invalid data stream. Got string, expected "+displaytype(expectedtype));
			}
			String stringval = Utils.unescapepipe(rawdata);
			outobject = stringval;
			break;
		default:
			return Ret.r(log,"Invalid data stream. Unsupported type. typecode: "+typecode);
		}

		// The decoded value replaces any previous content, so outputval holds exactly one element
		// on success.
		outputval.clear();
		outputval.add(outobject);
		return null;

	}

	/**
	 * Names the expected type for error messages; any other type, including byte[], yields null.
	 */
	protected static String displaytype(Object o) {

		if (o instanceof Boolean) return "boolean";
		if (o instanceof Integer) return "int";
		if (o instanceof Long) return "long";
		if (o instanceof Date) return "date";
		if (o instanceof String) return "string";
		return null;
	}

	/**
	 * Reads the next token and decodes it whole, with no name= part. Running out of tokens is an
	 * error here, unlike with getnextfield alone.
	 */
	public static Ret getnextfielddata(IOLogger log, String[] fields, ArrayList<Integer> nextposint, ArrayList<Object> outputval, Object expectedtype) {

		// first get the field
		ArrayList<String> dataarray = new ArrayList<String>();

		Ret ret = ZenSerializer.getnextfield(fields, nextposint, dataarray);
		if (ret!=null) return ret;
		if (dataarray.size()==0) {
			return Ret.r(log, "Invalid data stream, expected more data.");
		}

		ret = unstring(log, dataarray.get(0), outputval, expectedtype);
		if (ret!=null) return ret;
		return null;

	}

}
