/*
 * Packs a string map into one Base64 string and back, so that console display state can make a
 * round trip through a form field. encodestate writes each entry as key, delimiter, value,
 * delimiter. decodestate splits that text back into pairs.
 */
package net.galnevan.sync.console;

import io.utils.Base64;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class State {
	/**
	 * Keys and values must not contain this text, because decodestate splits on every occurrence
	 * of it.
	 */
	private static final String delimeter = "a_fnordx"; 
	
	public static String encodestate(HashMap<String,String> state) {
		Set<?> s = state.entrySet();
		Iterator<?> itr = s.iterator();
		StringBuffer rslt = new StringBuffer();
		while(itr.hasNext()) {
			Map.Entry<?, ?> e = (Map.Entry<?, ?>)itr.next();
			String key = (String)e.getKey();
			String value = (String)e.getValue();
			rslt.append(key);
			rslt.append(delimeter);
			rslt.append(value);
			rslt.append(delimeter);
		}
		return Base64.encodeString(rslt.toString());
	}

	public static HashMap<String, String> decodestate(String statestring) {
		HashMap<String, String> ret = new HashMap<String,String>();
		String rslt;
		try {
			rslt = Base64.decodeString(statestring);
		} catch (Exception e) {
			// A string that cannot be decoded yields an empty map.
			return ret;
		}
		
		int posfrom = 0;
		int pos = rslt.indexOf(delimeter, posfrom);
		String key = null;
		String value;
        while (pos != -1) {
        	key = rslt.substring(posfrom, pos);
        	posfrom = pos + delimeter.length();
        	pos = rslt.indexOf(delimeter, posfrom);
        	// A key with no delimiter after its value is dropped.
        	if (pos == -1)
        		break;
        	value = rslt.substring(posfrom, pos);
        	posfrom = pos + delimeter.length();
        	pos = rslt.indexOf(delimeter, posfrom);
        	ret.put(key, value);
        }
		return ret;
	}

}
