package net.galnevan.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two nodes a and b sync group "team" through the stand-in for the local network server, started
 * as the README starts them.
 */
public class SyncIT
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process standin;
	private StringBuffer standinout = new StringBuffer();
	private StringBuffer out = new StringBuffer();
	private File a, b;

	@After
	public void stopstandin()
	{
		Nodes.stop(standin);
	}

	/**
	 * Nodes a and b with the stand-in running, the group in both configs, and folder team/ with
	 * subfolder sub/ marked for sync in and out on both sides.
	 */
	private void setup(String pwb, boolean registerb) throws Exception
	{
		a = Nodes.makenode(tmp.newFolder("a"));
		b = Nodes.makenode(tmp.newFolder("b"));
		standin = Nodes.startstandin(standinout, a, b);
		for (File n : new File[] { a, b })
		{
			Nodes.runsyncjava(60, out, n);
			// the first run writes the config with the defaults and the node's cached settings
			Properties cfg = Nodes.cfg(n), net = Nodes.network(n);
			assertEquals(new File(n, "zensync/zensyncshare").getAbsolutePath(), cfg.getProperty("galnevan-sync-share-directory"));
			assertEquals("1121", cfg.getProperty("consoleport"));
			assertEquals(net.getProperty("listenport") + net.getProperty("uid") + net.getProperty("displayname") + net.getProperty("email"),
					cfg.getProperty("cachedzenlistenport") + cfg.getProperty("cachedzenuid") + cfg.getProperty("cachedzendisplayname") + cfg.getProperty("cachedzenemailaddress"));
			assertTrue(Nodes.read(new File(n, "zensync/zendemicsync.log")).contains("Nothing was shared"));
			Nodes.setcfg(n, "sharedirectory-1", "team/", "groupname-1", "team", "grouppassword-1", n == a ? "secret" : pwb, "groupmaxstorage-1", "5");
			marker(n, "team/", true, true);
			marker(n, "team/sub/", true, true);
		}
		if (registerb)
			assertNull(Nodes.register(b));
	}

	private File share(File node, String path)
	{
		return new File(node, "zensync/zensyncshare/" + path);
	}

	private void marker(File node, String dir, boolean in, boolean out) throws Exception
	{
		share(node, dir).mkdirs();
		if (in)
			share(node, dir + ".syncin_team").createNewFile();
		if (out)
			share(node, dir + ".syncout_team").createNewFile();
	}

	private File write(File node, String path, String text, long mtime) throws Exception
	{
		File f = share(node, path);
		Files.write(f.toPath(), text.getBytes());
		f.setLastModified(mtime);
		return f;
	}

	private String text(File node, String path) throws Exception
	{
		return Nodes.read(share(node, path));
	}

	private long syncfroma() throws Exception
	{
		long start = System.currentTimeMillis();
		assertEquals(0, Nodes.runsyncjava(120, out, a));
		return System.currentTimeMillis() - start;
	}

	@Test
	public void syncsfoldersbothways() throws Exception
	{
		setup("secret", true);
		long t = 1700000000000L;
		write(a, "team/a.txt", "from a", t);
		write(b, "team/b.txt", "from b", t + 1000);
		write(a, "team/sub/suba.txt", "sub from a", t + 2000);
		write(b, "team/sub/subb.txt", "sub from b", t + 3000);
		// a newer copy replaces the other, one within 3 seconds is not sent
		write(a, "team/newer.txt", "newer on a", t + 10000);
		write(b, "team/newer.txt", "older on b", t);
		write(a, "team/close.txt", "close on a", t + 2000);
		write(b, "team/close.txt", "close on b", t);
		// b holds the first part of big.bin from an earlier transfer
		byte[] big = new byte[200000];
		new Random(1).nextBytes(big);
		Files.write(share(a, "team/big.bin").toPath(), big);
		Files.write(share(b, "team/big.bin.galnevan_partial").toPath(), java.util.Arrays.copyOf(big, 70000));
		// b refuses a folder without its .syncin_team marker, and one it lacks
		marker(a, "team/nosyncin/", false, true);
		marker(b, "team/nosyncin/", false, false);
		write(a, "team/nosyncin/x.txt", "x", t);
		marker(a, "team/extra/", false, true);
		write(a, "team/extra/e.txt", "extra", t);

		syncfroma();

		assertEquals("from a", text(b, "team/a.txt"));
		assertEquals("from b", text(a, "team/b.txt"));
		assertEquals("sub from a", text(b, "team/sub/suba.txt"));
		assertEquals("sub from b", text(a, "team/sub/subb.txt"));
		assertEquals(t, share(b, "team/a.txt").lastModified());
		assertEquals(t + 3000, share(a, "team/sub/subb.txt").lastModified());
		assertEquals("newer on a", text(b, "team/newer.txt"));
		assertEquals("close on b", text(b, "team/close.txt"));
		assertEquals("close on a", text(a, "team/close.txt"));
		assertArrayEquals(big, Files.readAllBytes(share(b, "team/big.bin").toPath()));
		assertTrue(Nodes.read(new File(b, "zensync/zendemicsync.log")).contains("Copying partial block"));
		assertFalse(share(b, "team/nosyncin/x.txt").exists());
		assertFalse(share(b, "team/extra").exists());
		for (File n : new File[] { a, b })
			for (String f : share(n, "team").list())
				assertFalse(f, f.endsWith(".galnevan_intransit") || f.endsWith(".galnevan_partial"));
		String sa = Nodes.read(new File(a, "zensync/zendemicsyncstatus.log"));
		String sb = Nodes.read(new File(b, "zensync/zendemicsyncstatus.log"));
		assertTrue(sa, sa.contains("<-- Sent file: team/a.txt to b") && sa.contains("--> Received file: team/sub/subb.txt from b"));
		assertTrue(sb, sb.contains("--> Received file: team/sub/suba.txt from a") && sb.contains("<-- Sent file: team/b.txt to a"));

		// with acceptnewfolder b creates the folder it lacks, marks it and fills it
		Nodes.setcfg(b, "acceptnewfolder", "true");
		syncfroma();
		assertEquals("extra", text(b, "team/extra/e.txt"));
		assertTrue(share(b, "team/extra/.syncin_team").exists());
		assertFalse(share(b, "team/nosyncin/x.txt").exists());
	}

	@Test
	public void wrongpasswordchangesnothing() throws Exception
	{
		setup("other", true);
		write(a, "team/a.txt", "from a", 1700000000000L);
		write(b, "team/b.txt", "from b", 1700000000000L);

		assertTrue(syncfroma() < 30000);

		assertFalse(share(b, "team/a.txt").exists());
		assertFalse(share(a, "team/b.txt").exists());
		assertTrue(Nodes.read(new File(a, "zensync/zendemicsync.log")).contains("The peer did not accept the new secret"));
		// b's server-mode app logs the failure and ends by itself
		long end = System.currentTimeMillis() + 30000;
		while (!Nodes.read(new File(b, "zensync/zendemicsyncstatus.log")).contains("Completed synchronizing group: team with a") && System.currentTimeMillis() < end)
			Thread.sleep(200);
		assertTrue(Nodes.read(new File(b, "zensync/zendemicsync.log")).contains("Unable to read the new secret from a"));
		assertTrue(Nodes.read(new File(b, "zensync/zendemicsyncstatus.log")).contains("Completed synchronizing group: team with a"));
	}

	@Test
	public void peerthatcannotstartisreported() throws Exception
	{
		setup("secret", false);
		write(a, "team/a.txt", "from a", 1700000000000L);

		// no registration on b: no peer is found, and the client ends
		syncfroma();
		assertFalse(share(b, "team/a.txt").exists());

		// a registration on b whose launch fails: startapperr comes back
		Nodes.registerapp(Integer.parseInt(Nodes.network(b).getProperty("listenport")), "zendemicsync", "team", new File(tmp.getRoot(), "missing/java").getPath() + " -cp x y");

		syncfroma();
		assertFalse(share(b, "team/a.txt").exists());
		assertTrue(Nodes.read(new File(a, "zensync/zendemicsync.log")).contains("they were unable to start sync on their end"));

		// no network server listening: a clear error that it could not connect
		Nodes.stop(standin);
		standin.waitFor();
		StringBuffer noserver = new StringBuffer();
		Nodes.runsyncjava(60, noserver, a);
		assertTrue(noserver.toString(), noserver.toString().contains("Unable to connect to the local galnevan server"));
	}
}
