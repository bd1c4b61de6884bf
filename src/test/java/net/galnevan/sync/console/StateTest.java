/*
 * Checks that State.encodestate and State.decodestate round-trip keys and values holding =, &, |,
 * backslash, spaces, empty text and non-ASCII characters, and that undecodable or null input gives
 * an empty map instead of an exception.
 */
package net.galnevan.sync.console;

import static org.junit.Assert.*;

import java.util.HashMap;

import org.junit.Test;

public class StateTest {

	@Test
	public void roundtrip() {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("basepath", "/home/a b/share/");
		m.put("x=y", "a&b|c\\d");
		m.put("empty", "");
		m.put("unicode", "\u00e9\u4e2d");
		assertEquals(m, State.decodestate(State.encodestate(m)));
		assertTrue(State.decodestate(State.encodestate(new HashMap<String, String>())).isEmpty());
	}

	@Test
	public void badstate() {
		assertTrue(State.decodestate("!!not base64!!").isEmpty());
		assertTrue(State.decodestate(null).isEmpty());
	}
}
