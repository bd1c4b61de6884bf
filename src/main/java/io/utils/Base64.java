package io.utils;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8 text to and from standard Base64. Hands on to java.util.Base64, which this name hides.
 */
public class Base64 {

	public static String encodeString(String s) {
		return java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	// Throws IllegalArgumentException for null or text that is not Base64.
	public static String decodeString(String s) {
		if (s==null) throw new IllegalArgumentException("Nothing to decode");
		byte[] b = java.util.Base64.getDecoder().decode(s);
		return new String(b, StandardCharsets.UTF_8);
	}

}
