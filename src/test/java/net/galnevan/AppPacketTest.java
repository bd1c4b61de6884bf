/*
 * Checks that apppacket serializes under a password, decodes with the same password, and fails
 * with another password or on damaged input. It also checks that zutils.getmd5hash reads a running
 * MessageDigest without resetting it.
 */
package net.galnevan;

import static org.junit.Assert.*;

import io.utils.IOLogger;
import io.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class AppPacketTest
{
	private final IOLogger log = new IOLogger("stdout", IOLogger.ERROR, "test");

	private byte[] sample(String pw)
	{
		apppacket p = new apppacket(log, pw);
		p.function = "getpeerinfo";
		p.add("s", "hello | world");
		p.add("n", 1234567890123L);
		p.add("d", new Date(1300000000123L));
		p.add("b", new byte[] { 0, 1, (byte)0xff, 127 });
		// The blob holds a position-dependent pattern, so a lost or shifted byte changes the
		// checked last value: 4999*31 = 154969, and 154969 % 251 = 102.
		p.blob = new byte[5000];
		for (int i = 0; i < p.blob.length; i++)
			p.blob[i] = (byte)(i * 31 % 251);
		return p.serialize(log);
	}

	@Test
	public void roundtripsencryptedandrejectsotherpasswords()
	{
		byte[] bytes = sample("secret");
		assertTrue(bytes.length > 0);
		// Two serializations of identical content must differ, so each carries fresh random bytes.
		assertFalse("random IV", Arrays.equals(bytes, sample("secret")));

		// Each decode gets its own copy, so later cases start from the unchanged serialized bytes.
		apppacket q = new apppacket(log, "secret", bytes.clone());
		assertNull(q.unserialize());
		assertEquals("getpeerinfo", q.function);
		assertEquals("hello | world", q.getstring("s"));
		assertEquals(Long.valueOf(1234567890123L), q.getlong8("n"));
		assertEquals(new Date(1300000000123L), q.getdate("d"));
		assertArrayEquals(new byte[] { 0, 1, (byte)0xff, 127 }, q.getbytearray("b"));
		assertEquals(5000, q.blob.length);
		assertEquals((byte)(4999 * 31 % 251), q.blob[4999]);

		// another password, a damaged byte or a cut packet: an error, never a packet
		assertNotNull(new apppacket(log, "other", bytes.clone()).unserialize());
		assertNotNull(new apppacket(log, null, bytes.clone()).unserialize());
		byte[] bad = bytes.clone();
		// Flipping one bit in the middle must make decoding fail, and so must a packet cut to its
		// first 20 bytes.
		bad[bad.length / 2] ^= 1;
		assertNotNull(new apppacket(log, "secret", bad).unserialize());
		assertNotNull(new apppacket(log, "secret", Arrays.copyOf(bytes, 20)).unserialize());
	}

	@Test
	public void md5hashdoesnotresetthedigest() throws Exception
	{
		MessageDigest d = MessageDigest.getInstance("MD5");
		d.update("ab".getBytes(StandardCharsets.US_ASCII));
		String ab = zutils.getmd5hash(d);
		assertEquals(Utils.bytestohexstring(MessageDigest.getInstance("MD5").digest("ab".getBytes(StandardCharsets.US_ASCII))), ab);
		// A second call giving the same value shows that the first call did not reset d.
		assertEquals(ab, zutils.getmd5hash(d));
		d.update("c".getBytes(StandardCharsets.US_ASCII));
		// Since d still holds "ab", adding "c" makes the hash cover all three bytes. The result is
		// lowercased so that the letter case the method uses does not matter.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", zutils.getmd5hash(d).toLowerCase());
	}
}
