/*
 * Checks the folder scan of FileTools.getlistofdirs. It makes .syncin_<group> and .syncout_<group>
 * marker files under a temporary root, scans "share" for group g, and turns the result into a map
 * from relative path to flag letters.
 */
package io.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IOLogger log = new IOLogger("stdout", IOLogger.ERROR, "test");

	private void touch(String rel) throws Exception {
		File f = new File(tmp.getRoot(), rel);
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile());
	}

	// relativepath -> "in"/"out" flags, e.g. "io" for both
	private HashMap<String, String> list(boolean noflag) {
		ArrayList<direntry> dirs = new ArrayList<direntry>();
		String base = Utils.addslash(tmp.getRoot().getPath());
		// The test expects a null Ret from the scan, and each folder found is appended to dirs.
		assertNull(new FileTools().getlistofdirs(log, "g", base, "share", dirs, noflag));
		HashMap<String, String> m = new HashMap<String, String>();
		for (direntry d : dirs) {
			// Each full path must be the base with the relative path appended, e.g. base +
			// "share/sub/".
			assertEquals(base + d.relativepath, d.fullpath);
			m.put(d.relativepath, (d.syncin ? "i" : "") + (d.syncout ? "o" : ""));
		}
		// Equal sizes show that no relative path was reported twice.
		assertEquals(dirs.size(), m.size());
		return m;
	}

	@Test
	public void getlistofdirs() throws Exception {
		touch("share/.syncin_g");
		touch("share/sub/.syncout_g");
		touch("share/other/.syncin_h");
		touch("share/plain/deep/.syncin_g");
		touch("share/plain/deep/.syncout_g");
		touch("outside/.syncin_g");

		HashMap<String, String> m = list(false);
		// Without noflag, only folders holding a marker for g count. share/other/ has only an h
		// marker and outside/ is not under share, so three remain.
		assertEquals(3, m.size());
		assertEquals("i", m.get("share/"));
		assertEquals("o", m.get("share/sub/"));
		assertEquals("io", m.get("share/plain/deep/"));

		m = list(true);
		// With noflag, unmarked folders share/other/ and share/plain/ are added with empty flags,
		// making five.
		assertEquals(5, m.size());
		assertEquals("", m.get("share/other/"));
		assertEquals("", m.get("share/plain/"));
		assertEquals("io", m.get("share/plain/deep/"));
	}
}
