/*
 * Runs the sync console as its own process against a fresh node folder and drives it with form
 * POSTs, checking the returned HTML, the config read back through Nodes.cfg, marker files under
 * the share folder and the output of the network server process. Each test calls start first,
 * which sets base, url and console; post, cfg, refused and checked all depend on those fields.
 * Every process that start launches goes into procs and is stopped after the test. Effects that
 * arrive later, such as registrations and a finished sync, are polled with eventually rather than
 * asserted at once.
 */
package net.galnevan.sync.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galnevan.sync.Nodes;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * End to end: SyncJava BASE console (or schedule) in its own process, driven over HTTP the way
 * the console's forms post, checked on the config, the markers on disk and the page.
 */
public class ConsoleIT
{
	/**
	 * Gives each test its own node folders, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every process start launches, console included, so stopall can end them even when an
	 * assertion fails midway.
	 */
	private final List<Process> procs = new ArrayList<Process>();
	/**
	 * Collects the network server process's output; the tests search it for the Registered and
	 * Unregistered lines it logs.
	 */
	private final StringBuffer standin = new StringBuffer();
	/**
	 * The five-second connect timeout bounds each attempt of the polling loop in start while the
	 * console is not yet listening.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	private File base;
	private String url;
	private Process console;

	@After
	public void stopall()
	{
		procs.forEach(Nodes::stop);
	}

	@Test
	public void foldersGroupsAndMarkers() throws Exception
	{
		start("a", true, "console");
		String page = post("cmd", "main");
		// The main page prefills the default share folder, base/zensync/zensyncshare plus a
		// trailing slash, before any folder is chosen.
		assertTrue(page, page.contains("value=\"" + new File(base, "zensync/zensyncshare").getPath() + "/\""));

		// cubp: a missing folder is created and becomes the share folder for the rest
		File share = new File(base, "share");
		// share does not exist yet, so this checks both that the folder is made and that it is
		// written to the config.
		page = post("cmd", "cubp", "tbp", share.getPath());
		assertTrue(share.isDirectory());
		assertEquals(share, new File(cfg("galnevan-sync-share-directory")));
		assertTrue(page, page.contains("Folder created: " + share.getPath()));

		// ccsd
		post("cmd", "ccsd", "tcsd", "team");
		post("cmd", "ccsd", "tcsd", "team/sub");
		page = post("cmd", "ccsd", "tcsd", "docs");
		assertTrue(new File(share, "team/sub").isDirectory() && new File(share, "docs").isDirectory());
		assertTrue(page, page.contains("<li>team/</li>") && page.contains("<li>docs/</li>"));

		// cgrp, and the refused ones, which change nothing
		page = post(group("team"));
		// group("team") posts sdl "team/", password "pw" and storage "5", so entry 1 joined with |
		// must read "team/|team|pw|5".
		assertEquals("team/|team|pw|5", cfg("sharedirectory-1") + "|" + cfg("groupname-1") + "|" + cfg("grouppassword-1") + "|" + cfg("groupmaxstorage-1"));
		// Registration is logged by the network server after the page returns, so it is polled for
		// up to 30 seconds.
		eventually("registered team", () -> standin.toString().contains("Registered zendemicsync for group team"));
		assertTrue(page, page.contains("<legend>Group team</legend>"));
		// Both checkboxes must be present (checked fails otherwise) and unchecked, since a new
		// group has no markers.
		assertFalse(checked(page, "si-team-team/") || checked(page, "so-team-team/sub/"));
		// Snapshot taken once; each refused attempt below must leave the config equal to it.
		Properties before = Nodes.cfg(base);
		refused(before, "", "All fields must not be blank");
		refused(before, "Bad Name", "Group name must be a max of 60 characters");
		refused(before, "team", "There is already a share group with the name: team");

		// cusios: checkboxes create and remove the markers
		page = post("cmd", "cusios", "si-team-team/", "true", "so-team-team/sub/", "true");
		// Order is team in, team out, sub in, sub out.
		assertMarkers(share, true, false, false, true);
		assertTrue(checked(page, "si-team-team/") && checked(page, "so-team-team/sub/"));
		assertFalse(checked(page, "so-team-team/") || checked(page, "si-team-team/sub/"));
		page = post("cmd", "cusios", "so-team-team/", "true");
		// The second post listed only so-team-team/, so the two earlier markers are gone and only
		// the team out marker remains.
		assertMarkers(share, false, true, false, false);
		assertTrue(checked(page, "so-team-team/") && !checked(page, "si-team-team/") && !checked(page, "so-team-team/sub/"));

		// delgrp: the second group moves down to entry 1, registrations refreshed
		post(group("docs"));
		assertEquals("docs", cfg("groupname-2"));
		// Output length before delgrp, so the check below only sees lines logged after it.
		int mark = standin.length();
		page = post("cmd", "delgrp", "dat1", "team");
		assertEquals("docs/|docs|pw|5", cfg("sharedirectory-1") + "|" + cfg("groupname-1") + "|" + cfg("grouppassword-1") + "|" + cfg("groupmaxstorage-1"));
		assertNull(cfg("groupname-2"));
		assertNull(cfg("sharedirectory-2"));
		assertTrue(page, page.contains("<legend>Group docs</legend>") && !page.contains("Group team"));
		// (?s) lets .* cross line breaks; the pattern needs the unregister line before the new
		// registration of docs.
		eventually("registrations refreshed", () -> standin.substring(mark).matches("(?s).*Unregistered zendemicsync.*Registered zendemicsync for group docs.*"));
	}

	@Test
	public void settingsSyncAndExit() throws Exception
	{
		start("a", true, "console");
		// In console mode the process writes its own pid to zendemicsync.pid.
		assertEquals("" + console.pid(), Nodes.read(new File(base, "zensync/zendemicsync.pid")).trim());
		post(group("team"));

		// cuanf and ud
		assertTrue(checked(post("cmd", "cuanf", "tanf", "on"), "tanf"));
		assertEquals("true", cfg("acceptnewfolder"));
		assertFalse(checked(post("cmd", "cuanf"), "tanf"));
		assertEquals("false", cfg("acceptnewfolder"));
		assertTrue(checked(post("cmd", "ud", "dbg", "true"), "dbg"));
		assertEquals("true", cfg("debuggingon"));
		assertFalse(checked(post("cmd", "ud"), "dbg"));
		assertEquals("false", cfg("debuggingon"));

		// ss runs a client sync; sl shows the status log
		File status = new File(base, "zensync/zendemicsyncstatus.log");
		String page = post("cmd", "ss");
		assertTrue(page, page.contains("Sync started"));
		// The sync runs after the page returns, so the status log is polled.
		eventually("client sync in the status log", () -> Nodes.read(status).contains("Completed synchronizing group: team"));
		page = post("cmd", "sl");
		assertTrue(page, page.contains("<pre id=\"jsl\">") && page.contains("Client synchronizing group: team"));

		// exc: the shutdown page, then the process ends by itself
		page = post("cmd", "exc");
		assertTrue(page, page.contains("Console shut down"));
		// waitFor returns false after 30 seconds if the process is still alive, which fails the
		// test.
		assertTrue("console still running after exc", console.waitFor(30, TimeUnit.SECONDS));
	}

	@Test
	public void scheduleWithoutNetworkServer() throws Exception
	{
		// No network server: network.cfg names a free port nobody listens on.
		start("b", false, "schedule");
		String page = post("cmd", "main");
		assertTrue(page, page.contains("value=\"" + new File(base, "zensync/zensyncshare").getPath() + "/\"") && page.contains("Share groups"));
		// Without a console process there is no pid file.
		assertFalse(new File(base, "zensync/zendemicsync.pid").exists());

		// cgrp saves the group but asks to make sure the application is running
		page = post(group("solo"));
		assertEquals("solo", cfg("groupname-1"));
		assertTrue(page, page.contains("Make sure the Galnevan application is running"));
	}

	/**
	 * A node folder, the stand-in for it (or a network.cfg naming a port nobody listens on), a
	 * first run writing the config, a free console port, and SyncJava BASE mode answering.
	 */
	private void start(String name, boolean withstandin, String mode) throws Exception
	{
		// Node folder setup comes first; the network server or network.cfg must exist before
		// syncjava runs.
		base = Nodes.makenode(tmp.newFolder(name));
		if (withstandin)
			procs.add(Nodes.startstandin(standin, base));
		else
			Files.writeString(new File(base, "network.cfg").toPath(), "listenport=" + freeport() + "\n");
		StringBuffer out = new StringBuffer();
		// The first run writes the config that setcfg then changes; a non-zero exit fails with its
		// output as the message.
		assertEquals(out.toString(), 0, Nodes.runsyncjava(60, out, base));
		int port = freeport();
		Nodes.setcfg(base, "consoleport", "" + port);
		url = "http://127.0.0.1:" + port + SyncConsoleDefs.URL;
		console = Nodes.startsyncjava(base, mode);
		procs.add(console);
		// Polls every 250 ms for up to 60 seconds until a GET on url answers 200.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(250))
		{
			// A console that has exited ends the wait at once, reporting what it printed.
			if (!console.isAlive())
				fail("console ended: " + new String(console.getInputStream().readAllBytes()));
			try
			{
				if (http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).statusCode() == 200)
					return;
			}
			catch (java.io.IOException e)
			{
			}
		}
		fail("console did not answer at " + url);
	}

	/** POSTs the name, value pairs as a form; returns the page. */
	private String post(String... kv) throws Exception
	{
		StringBuilder body = new StringBuilder();
		// Pairs name and value; a trailing unpaired name is ignored. Example: ("cmd", "cgrp",
		// "tcgrname", "Bad Name") gives cmd=cgrp&tcgrname=Bad+Name.
		for (int i = 0; i + 1 < kv.length; i += 2)
			body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
		HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString());
		// Any status but 200 fails with the page body as the message.
		assertEquals(r.body(), 200, r.statusCode());
		return r.body();
	}

	private static String[] group(String name)
	{
		// The fields of the cgrp form; the folder is the group name plus a slash, relative to the
		// share folder.
		return new String[] { "cmd", "cgrp", "tcgrname", name, "tcgrpw", "pw", "sdl", name + "/", "tcgrpms", "5" };
	}

	private void refused(Properties before, String name, String message) throws Exception
	{
		String page = post(group(name));
		assertTrue(page, page.contains(message));
		assertEquals(before, Nodes.cfg(base));
	}

	private static void assertMarkers(File share, boolean in, boolean out, boolean subin, boolean subout)
	{
		// Joins both sides as strings so a failure shows all four markers at once.
		assertEquals(in + " " + out + " " + subin + " " + subout, new File(share, "team/.syncin_team").exists() + " " + new File(share, "team/.syncout_team").exists() + " "
				+ new File(share, "team/sub/.syncin_team").exists() + " " + new File(share, "team/sub/.syncout_team").exists());
	}

	/** Whether the page's checkbox name is checked; it must be there. */
	private static boolean checked(String page, String name)
	{
		// Matches the exact markup with value="true"; group 1 is " checked" or null.
		Matcher m = Pattern.compile("<input type=\"checkbox\" name=\"" + Pattern.quote(name) + "\" value=\"true\"( checked)?>").matcher(page);
		assertTrue("no checkbox " + name + " in " + page, m.find());
		return m.group(1) != null;
	}

	private String cfg(String key) throws Exception
	{
		return Nodes.cfg(base).getProperty(key);
	}

	private static int freeport() throws Exception
	{
		// Port 0 makes the system pick a free port; closing the socket frees it for the console or
		// the network.cfg entry.
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	private static void eventually(String what, Callable<Boolean> c) throws Exception
	{
		// Polls every 200 ms for up to 30 seconds.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200))
			if (c.call())
				return;
		fail("timed out waiting for: " + what);
	}
}
