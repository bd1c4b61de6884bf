package net.galnevan.sync;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.utils.FileTools;
import io.utils.IOLogger;
import io.utils.Ret;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.galnevan.AppConnection;
import net.galnevan.Platform;
import net.galnevan.PlatformJava;
import net.galnevan.apppacket;
import net.galnevan.zutils;

/**
 * Test helper: node folders made from the packaged target/zensync, and the stand-in network
 * server and the program started the way the README starts them.
 */
public class Nodes
{
	public static final File INSTALL = new File("target/zensync");

	/**
	 * A node folder dir holding a copy of the install folder as dir/zensync.
	 */
	public static File makenode(File dir) throws Exception
	{
		dir.mkdirs();
		Path from = INSTALL.toPath();
		Path to = new File(dir, "zensync").toPath();
		for (Path p : (Iterable<Path>)Files.walk(from)::iterator)
			Files.copy(p, to.resolve(from.relativize(p).toString()));
		return dir;
	}

	/**
	 * Starts the stand-in for the given nodes and waits until it listens. Its output, and that of
	 * the apps it launches, is kept in output.
	 */
	public static Process startstandin(StringBuffer output, File... bases) throws Exception
	{
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(java(), "-cp", INSTALL.getPath() + "/zendemicsyncjava.jar", "stubs/NetworkServer.java"));
		for (File b : bases)
			cmd.add(b.getPath());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
		final Object ready = new Object();
		Thread t = new Thread(() -> {
			try
			{
				for (String line; (line = r.readLine()) != null;)
				{
					output.append(line).append('\n');
					if (line.contains("stand-in ready"))
						synchronized (ready)
						{
							ready.notifyAll();
						}
				}
			}
			catch (Exception e)
			{
			}
		});
		t.setDaemon(true);
		synchronized (ready)
		{
			t.start();
			ready.wait(60000);
		}
		assertTrue("stand-in did not start: " + output, output.toString().contains("stand-in ready"));
		return p;
	}

	public static void stop(Process p)
	{
		if (p == null)
			return;
		p.descendants().forEach(ProcessHandle::destroyForcibly);
		p.destroyForcibly();
	}

	/**
	 * SyncJava BASE args..., with its output appended to output; it must end within seconds.
	 */
	public static int runsyncjava(int seconds, StringBuffer output, File base, String... args) throws Exception
	{
		Process p = startsyncjava(base, args);
		boolean done = p.waitFor(seconds, TimeUnit.SECONDS);
		output.append(new String(p.getInputStream().readAllBytes()));
		if (!done)
		{
			stop(p);
			fail("SyncJava " + base + " did not end within " + seconds + " seconds: " + output);
		}
		return p.exitValue();
	}

	public static Process startsyncjava(File base, String... args) throws Exception
	{
		String z = base.getPath() + "/zensync/";
		ArrayList<String> cmd = new ArrayList<String>(Arrays.asList(java(), "-cp", z + "zendemicsyncjava.jar:" + z + "lib/*", "net.galnevan.sync.SyncJava", base.getPath()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/**
	 * Registers the node's groups with the network server, as the console does after cgrp.
	 */
	public static Ret register(File base)
	{
		Platform.cmdlineparams = new String[] { base.getPath() };
		IOLogger log = new IOLogger("stdout", IOLogger.ERROR, "test");
		return new SyncTools(new FileTools()).refreshzenregistrations(log, new PlatformJava(log));
	}

	/**
	 * Registers app an for group with execute string ae on the node that listens on port.
	 */
	public static void registerapp(int port, String an, String group, String ae)
	{
		IOLogger log = new IOLogger("stdout", IOLogger.ERROR, "test");
		AppConnection ac = new AppConnection(log, port, "", "zeninfo", "n/a", "", 1);
		assertNull(ac.connect(false));
		apppacket p = new apppacket(log, null);
		long ari = zutils.randomrequestid();
		p.function = "registerapp";
		p.add("ari", ari);
		p.add("an", an);
		p.add("gn", group);
		p.add("ae", ae);
		assertNull(ac.sendpacket(p));
		assertNull(ac.findpacket(ari, new ArrayList<apppacket>(), 30));
		ac.shutdown();
	}

	public static Properties cfg(File base) throws Exception
	{
		return load(new File(base, "zensync/zendemicsync.cfg"));
	}

	/**
	 * The node's network.cfg, as the stand-in wrote it.
	 */
	public static Properties network(File base) throws Exception
	{
		return load(new File(base, "network.cfg"));
	}

	private static Properties load(File f) throws Exception
	{
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		return p;
	}

	/**
	 * Sets the given key, value pairs in the node's config.
	 */
	public static void setcfg(File base, String... keyvalues) throws Exception
	{
		Properties p = cfg(base);
		for (int i = 0; i + 1 < keyvalues.length; i += 2)
			p.setProperty(keyvalues[i], keyvalues[i + 1]);
		FileOutputStream out = new FileOutputStream(new File(base, "zensync/zendemicsync.cfg"));
		p.store(out, null);
		out.close();
	}

	public static String read(File f) throws Exception
	{
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	private static String java()
	{
		return System.getProperty("java.home") + "/bin/java";
	}
}
