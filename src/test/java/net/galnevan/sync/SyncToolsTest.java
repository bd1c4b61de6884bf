/*
 * Exercises SyncTools against a real config file. Setup points Platform.cmdlineparams at a
 * temporary node folder and writes zensync/zendemicsync.cfg holding only the share directory, so
 * each test starts with no groups. The tests add groups and read back the numbered keys, delete a
 * group and check the renumbering, and apply form-style parameters that set sync markers and share
 * folders.
 */
package net.galnevan.sync;

import static org.junit.Assert.*;

import io.utils.FileTools;
import io.utils.IOLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import net.galnevan.Platform;
import net.galnevan.PlatformJava;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SyncToolsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IOLogger log = new IOLogger("stdout", IOLogger.ERROR, "test");
	private File cfg, share;
	private Platform platform;
	private SyncTools st;

	@Before
	public void setup() throws Exception
	{
		File node = tmp.newFolder("node");
		// The node folder given here is the one whose zensync/zendemicsync.cfg the tests write and
		// read, so it is set before any SyncTools call.
		Platform.cmdlineparams = new String[] { node.getPath() };
		share = tmp.newFolder("share");
		new File(node, "zensync").mkdirs();
		cfg = new File(node, "zensync/zendemicsync.cfg");
		Properties p = new Properties();
		p.setProperty("galnevan-sync-share-directory", share.getAbsolutePath());
		try (FileOutputStream out = new FileOutputStream(cfg))
		{
			p.store(out, null);
		}
		platform = new PlatformJava(log);
		st = new SyncTools(new FileTools());
	}

	private Properties cfg() throws Exception
	{
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(cfg))
		{
			p.load(in);
		}
		return p;
	}

	private void add(String name) throws Exception
	{
		// Each group gets password pw-<name>, folder <name>/ and max storage 100, and a null
		// result means it was added.
		assertNull(st.addnewgrouptocfg(platform, log, name, "pw-" + name, name + "/", "100"));
	}

	@Test
	public void addsgroupsatfirstfreenumberandrejectsbadnames() throws Exception
	{
		add("team");
		add("other");
		Properties p = cfg();
		assertEquals("team/", p.getProperty("sharedirectory-1"));
		assertEquals("team", p.getProperty("groupname-1"));
		assertEquals("pw-team", p.getProperty("grouppassword-1"));
		assertEquals("100", p.getProperty("groupmaxstorage-1"));
		assertEquals("other", p.getProperty("groupname-2"));

		byte[] before = Files.readAllBytes(cfg.toPath());
		// An uppercase name, a space, an empty name and a 61-character name must each be refused.
		// The unchanged config bytes show that a refusal writes nothing.
		for (String bad : new String[] { "Team", "a b", "", "x".repeat(61) })
			assertNotNull(bad, st.addnewgrouptocfg(platform, log, bad, "pw", "d/", "1"));
		assertArrayEquals(before, Files.readAllBytes(cfg.toPath()));

		ArrayList<Boolean> exists = new ArrayList<Boolean>();
		// " OTHER " finds "other", so the lookup trims and ignores case. The size staying one
		// after the second call shows the list's content is replaced, not appended.
		assertNull(st.checkifgroupexists(platform, log, " OTHER ", exists));
		assertEquals(1, exists.size());
		assertTrue(exists.get(0));
		assertNull(st.checkifgroupexists(platform, log, "missing", exists));
		assertEquals(1, exists.size());
		assertFalse(exists.get(0));
	}

	@Test
	public void deletingfirstgroupmoveslaterentriesdown() throws Exception
	{
		add("a");
		add("b");
		add("c");
		// Removing entry 1 shifts b to 1 and c to 2. The freed set-3 keys must be gone entirely,
		// so numbering has no gap or duplicate.
		assertNull(st.deletegroup(platform, log, "a"));
		Properties p = cfg();
		assertEquals("b", p.getProperty("groupname-1"));
		assertEquals("b/", p.getProperty("sharedirectory-1"));
		assertEquals("c", p.getProperty("groupname-2"));
		assertEquals("pw-c", p.getProperty("grouppassword-2"));
		for (String k : new String[] { "sharedirectory-3", "groupname-3", "grouppassword-3", "groupmaxstorage-3" })
			assertNull(k, p.getProperty(k));
	}

	@Test
	public void syncinoutmarkersandsharefolderchange() throws Exception
	{
		new File(share, "team/sub").mkdirs();
		new File(share, "other").mkdirs();
		// A marker that is already on disk but has no matching parameter must be deleted by the
		// update.
		File stale = new File(share, "team/sub/.syncin_team");
		assertTrue(stale.createNewFile());
		add("team");
		add("two");

		HashMap<String, String> params = new HashMap<String, String>();
		// Keys have the form prefix-group-folder: si- asks for a .syncin_ marker, so- for a
		// .syncout_ marker, and sdl- gives a new share folder for the group.
		params.put("si-team-team/", "on");
		params.put("so-team-team/sub/", "on");
		params.put("sdl-team", "other");
		// "nothere" does not exist under the share, so group two keeps two/. "other" does exist,
		// so group team becomes other/ with a slash added.
		params.put("sdl-two", "nothere");
		st.updatesyncinoutsettings(platform, log, params, null, null);

		// Only the flags named in params are set: team/ gets syncin alone and team/sub/ gets
		// syncout alone.
		assertTrue(new File(share, "team/.syncin_team").isFile());
		assertFalse(new File(share, "team/.syncout_team").exists());
		assertTrue(new File(share, "team/sub/.syncout_team").isFile());
		assertFalse("marker without param is removed", stale.exists());
		Properties p = cfg();
		assertEquals("other/", p.getProperty("sharedirectory-1"));
		assertEquals("two/", p.getProperty("sharedirectory-2"));
	}
}
