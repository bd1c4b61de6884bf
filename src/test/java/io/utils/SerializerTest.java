/*
 * Round-trips a Packet through serialize_data and unserialize_data for each typed value the test
 * adds, plus a binary blob and strings full of | and \. It then checks the pipe escape on its own,
 * and checks that malformed field text makes unserialize_data return a non-null Ret.
 */
package io.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.Test;

public class SerializerTest {

	private final IOLogger log = new IOLogger("stdout", IOLogger.ERROR, "test");

	@Test
	public void roundtrip() {
		// Mixes |, \, p and = because the field text uses | between fields and = after a name, so
		// a bad escape would split or corrupt the value.
		String tricky = "a|b\\p=c\\";
		Packet p = new Packet(log);
		p.function = "put";
		p.blob = new byte[] { 0, 1, '|', (byte)0xff };
		p.add("t", true);
		p.add("f", false);
		p.add("i", -42);
		p.add("l", 1L << 40);
		p.add("d", new Date(1234567890123L));
		p.add("s", tricky);
		p.add("p", "|\\|\\\\p|");
		p.add("e", "");
		p.add("a", new byte[] { 0, 127, -128, -1 });

		Packet q = new Packet(log, p.serialize_data());
		assertNull(q.unserialize_data());
		assertEquals("put", q.function);
		assertArrayEquals(p.blob, q.blob);
		assertEquals(Boolean.TRUE, q.getboolean("t"));
		assertEquals(Boolean.FALSE, q.getboolean("f"));
		assertEquals(Integer.valueOf(-42), q.getint4("i"));
		assertEquals(Long.valueOf(1L << 40), q.getlong8("l"));
		assertEquals(new Date(1234567890123L), q.getdate("d"));
		assertEquals(tricky, q.getstring("s"));
		assertEquals("|\\|\\\\p|", q.getstring("p"));
		assertEquals("", q.getstring("e"));
		assertArrayEquals(new byte[] { 0, 127, -128, -1 }, q.getbytearray("a"));
		// An equal entry count shows that no field was split or merged by a stray separator.
		assertEquals(p.datapile.size(), q.datapile.size());
	}

	@Test
	public void escapedstringhasnopipe() {
		for (String s : new String[] { "|", "\\p", "\\|", "a\\", "\\\\pp||" }) {
			String e = Utils.escapepipe(s);
			assertFalse(s, e.contains("|"));
			assertEquals(s, Utils.unescapepipe(e));
		}
	}

	// a packet with no blob and the given text after the length
	private Ret parse(String text) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The length from inttobyte(0) declares an empty blob, so the bytes after it are parsed as
		// function|name=typevalue text.
		b.write(Utils.inttobyte(0));
		b.write(text.getBytes());
		return new Packet(log, b.toByteArray()).unserialize_data();
	}

	@Test
	public void baddata() throws Exception {
		// Only a known type letter with a valid value parses. An unknown letter like Q, text for a
		// number, 99999999999 beyond int range, a fractional date, or a field missing = or its
		// value each return an error.
		assertNull(parse("fn|x=I5"));
		assertNotNull(parse("fn|x=Q1"));
		assertNotNull(parse("fn|x=Iabc"));
		assertNotNull(parse("fn|x=I99999999999"));
		assertNotNull(parse("fn|x=Lx"));
		assertNotNull(parse("fn|x=D1.5"));
		assertNotNull(parse("fn|x"));
		assertNotNull(parse("fn|x="));
	}
}
