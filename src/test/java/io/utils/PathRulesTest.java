/*
 * Checks the path-cleaning helpers of Utils and FileTools against tables of inputs. For each
 * result it also checks that joining it to BASE and normalizing it with java.nio stays under BASE,
 * which inside() decides.
 */
package io.utils;

import static org.junit.Assert.*;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Path cleaning must never give a result that leads out of the base folder.
 */
public class PathRulesTest {

	private static final String BASE = "/base/";
	private final FileTools ft = new FileTools();

	// true when BASE followed by rel stays inside BASE
	private static boolean inside(String rel) {
		// normalize() folds . and .. segments, so "/base/" + "../x" becomes /x and fails the
		// startsWith check.
		Path p = Paths.get(BASE + rel).normalize();
		return p.startsWith(Paths.get(BASE));
	}

	@Test
	public void cleanfilename() {
		String[][] cases = {
			{ "\\a\\b\\c\\..\\d\\e", "/a/b/d/e" },
			{ "/a/b/c/../d/e", "/a/b/d/e" },
			{ "/a/../e", "/e" },
			{ "/a/b/..e/f/", "/a/b/..e/f/" },
			{ "/a/.../c/../d/e", "/a/.../d/e" },
			{ "../a/b/c/../d/e", "a/b/d/e" },
			{ "/a/b/c/../d/e..", "/a/b/d/e.." },
			{ "/a/b/c/../d/e/..", "/a/b/d/" },
			{ "/a/b/c/../d/e/../../../f../", "/a/f../" },
			{ "a//./b", "a/b" },
			{ "../../../etc/passwd", "etc/passwd" },
			{ "/../../etc", "/etc" },
			{ "a/../../..", "" },
			{ "..\\..\\x", "x" },
			{ null, "" },
		};
		for (String[] c : cases) {
			String r = Utils.cleanfilename(c[0]);
			assertEquals(c[0], c[1], r);
			// Wrapping the result in slashes also catches a leading or trailing .. segment, such
			// as a bare "..", which would not contain "/../" on its own.
			assertFalse(c[0], ("/" + r + "/").contains("/../"));
		}
	}

	@Test
	public void cleanrelativepath() {
		assertEquals("a/b/", ft.cleanrelativepath("/a/b"));
		assertEquals("a/b/", ft.cleanrelativepath(" a//b/ "));
		assertEquals("x/", ft.cleanrelativepath("../../x"));
		assertEquals("x/", ft.cleanrelativepath("a/../../x"));
		// these all mean the base folder itself
		for (String s : new String[] { "/", "..", "", "../..", "a/.." }) {
			String r = ft.cleanrelativepath(s);
			// Each of these inputs must clean to something that adds no folder, so that BASE plus
			// the result normalizes back to BASE itself.
			assertEquals(s, Paths.get(BASE), Paths.get(BASE + r).normalize());
		}
	}

	@Test
	public void fixrelativepath() {
		assertEquals("share/x/y/", ft.fixrelativepath("old/x/y/", "share"));
		assertEquals("share/", ft.fixrelativepath("old/", "share/"));
		assertEquals("share/", ft.fixrelativepath("old", "share"));
		// An absolute path like "/etc/" gives null instead of a path under the share.
		assertNull(ft.fixrelativepath("/etc/", "share/"));
		// as the server does it: clean first, then map onto the share
		for (String s : new String[] { "../../etc/", "a/../../../etc", "x/../../..", "\\..\\..\\y", "a/b/../../../c" }) {
			String r = ft.fixrelativepath(ft.cleanrelativepath(s), "share/");
			// Cleaning first strips each climbing .., so the mapped result is either null or
			// begins with share/ and stays inside BASE.
			assertTrue(s, r == null || (r.startsWith("share/") && inside(r)));
		}
	}

	@Test
	public void fix_relative() {
		assertEquals("a/b", FileTools.fix_relative(BASE, "/base/a/b"));
		assertEquals("/a", FileTools.fix_relative(BASE, "/base///a"));
		assertEquals("other/x", FileTools.fix_relative(BASE, "/other/x"));
		assertEquals("/x", FileTools.fix_relative(BASE, "/x"));
		assertEquals("a/b", FileTools.get_relative_from_part_relative(BASE, "/base/a/", "b"));
		// Even results that keep a leading slash, such as "/x", resolve under BASE once joined,
		// because "/base//x" normalizes to /base/x.
		for (String s : new String[] { "/base/a/b", "/base///a", "/other/x", "/x", "/base/" })
			assertTrue(s, inside(FileTools.fix_relative(BASE, s)));
	}
}
