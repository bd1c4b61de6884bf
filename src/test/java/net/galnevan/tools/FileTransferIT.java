/*
 * Tests a real file transfer between two node folders: this test process sends from node a, and
 * the network server process launches receiver in its own JVM on node b. send registers receiver's
 * command line for a group, asks b to start it with a startapp packet carrying a random request
 * id, waits for startappok, then sends one file. receiver prints a "receiver done" line that
 * waitfor looks for in standinout. The cases are a plain send, a resume from a partial file, a
 * refused overwrite, a missing source and a failed write; getfileinfo is checked on its own
 * without processes.
 */
package net.galnevan.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.utils.FileTools;
import io.utils.IOLogger;
import io.utils.Ret;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import net.galnevan.AppConnection;
import net.galnevan.Platform;
import net.galnevan.PlatformJava;
import net.galnevan.apppacket;
import net.galnevan.node;
import net.galnevan.sync.Nodes;
import net.galnevan.zutils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One file sent from an app on node a to an app on node b through the stand-in network server.
 * The receiving app is launched by the stand-in for startapp and answers startappok through the
 * routeback, as SyncRun's apps are joined.
 */
public class FileTransferIT
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process standin;
	private StringBuffer standinout = new StringBuffer();
	private IOLogger log = new IOLogger("stdout", IOLogger.ERROR, "test");
	private FileTools ft = new FileTools();

	/**
	 * The receiving app: joins the sender through the routeback, then stores one file in
	 * in/GROUP/ under its node folder, without overwriting.
	 */
	public static class receiver
	{
		/**
		 * Arguments in the order startapp appends them: base folder, group, routeback, request id,
		 * then the sender's display name, email and uid.
		 */
		public static void main(String[] args)
		{
			// Stored before PlatformJava is created; pf then supplies the listen port, UID and
			// base storage directory.
			Platform.cmdlineparams = args;
			PlatformJava pf = new PlatformJava();
			IOLogger log = new IOLogger("stdout", IOLogger.ERROR, "receiver");
			AppConnection ac = new AppConnection(log, pf.getlistenport(), pf.getUID(log), "filetest", "", "", 1);
			ac.setgroupname(args[1]);
			// A failed connect exits with status 1 before replying, so the sender's findpacket
			// waits until it times out.
			if (ac.connect(false) != null)
				System.exit(1);
			node sender = new node(log, args[4], args[5], args[6], 30);
			sender.setrouteandapphop(args[2]);
			// Replies startappok with the sender's request id so its findpacket(id) matches;
			// receiving starts only when this returns null.
			Ret ret = zutils.serverreturnstartresponse(log, ac, sender, args[1], Long.parseLong(args[3]), "startappok", null, null);
			if (ret == null)
				ret = new FileTransfer(log, ac, "pw", new FileTools()).serverfiletransferreceive(sender, pf.getbasestoragedirectory(), "in/" + args[1] + "/", null, false);
			// The line waitfor looks for; a null Ret prints ok, otherwise the error message.
			System.out.println("receiver done: " + (ret == null ? "ok" : ret.geterrmsg()));
			ac.shutdown();
			// System.exit ends the JVM even if threads are still running.
			System.exit(0);
		}
	}

	@After
	public void stopstandin()
	{
		Nodes.stop(standin);
	}

	/**
	 * Asks node b to start the receiver for group, and sends base/name to it.
	 */
	private Ret send(File a, File b, String group, File base, String name) throws Exception
	{
		Properties neta = Nodes.network(a), netb = Nodes.network(b);
		String cp = new File("target/test-classes").getAbsolutePath() + File.pathSeparator + new File(Nodes.INSTALL, "zendemicsyncjava.jar").getAbsolutePath();

		// Registers on b's port; startapp splits this command on whitespace and appends the seven
		// arguments main reads.
		Nodes.registerapp(Integer.parseInt(netb.getProperty("listenport")), "filetest", group, System.getProperty("java.home") + "/bin/java -cp " + cp + " " + receiver.class.getName());

		AppConnection ac = new AppConnection(log, Integer.parseInt(neta.getProperty("listenport")), "", "filetest", "", "", 1);
		ac.setgroupname(group);
		assertNull(ac.connect(false));
		try
		{
			node peer = new node(log, "b", "b@localhost", netb.getProperty("uid"), 30);
			apppacket p = new apppacket(log, null);
			// receiver echoes this id back, which is how findpacket picks out its answer.
			long id = zutils.randomrequestid();
			p.function = "startapp";
			p.add("an", "filetest");
			p.add("gn", group);
			p.add("dn", "a");
			p.add("em", "a@localhost");
			p.add("czu", neta.getProperty("uid"));
			p.add("ari", id);
			assertNull(ac.sendpacket(p, peer));
			ArrayList<apppacket> answer = new ArrayList<apppacket>();
			// Waits up to 60 for the reply carrying id.
			assertNull(ac.findpacket(id, answer, 60));
			assertEquals("startappok", answer.get(0).function);
			// Takes the receiver's connection hop from the answer so the transfer packets reach
			// that process.
			assertNull(peer.setapphop(answer.get(0)));
			// Sends base/name with no subfolder; a null Ret means the sender saw success.
			return new FileTransfer(log, ac, "pw", ft).clientfiletransfersend(peer, base.getPath() + "/", "", name);
		}
		finally
		{
			// Closed in finally so a failed assertion does not leave a's connection open.
			ac.shutdown();
		}
	}

	private void waitfor(String text) throws Exception
	{
		// Up to 300 polls of 100 ms, 30 seconds in all, over all output collected since the
		// network server started.
		for (int i = 0; i < 300 && !standinout.toString().contains(text); i++)
			Thread.sleep(100);
		assertTrue(standinout.toString(), standinout.toString().contains(text));
	}

	@Test
	public void sendsonefile() throws Exception
	{
		File a = tmp.newFolder("a"), b = tmp.newFolder("b"), out = tmp.newFolder("out");
		standin = Nodes.startstandin(standinout, a, b);
		// Random(2) fills the same 150000 bytes on every run.
		byte[] data = new byte[150000];
		new Random(2).nextBytes(data);
		Files.write(new File(out, "f.bin").toPath(), data);

		// into a subfolder
		new File(b, "in/one").mkdirs();
		assertNull(send(a, b, "one", out, "f.bin"));
		waitfor("receiver done: ok");
		assertArrayEquals(data, Files.readAllBytes(new File(b, "in/one/f.bin").toPath()));
		// The in-transit file must be gone once the transfer completes.
		assertFalse(new File(b, "in/one/f.bin.galnevan_intransit").exists());

		// resumed from the partial file the receiver holds
		new File(b, "in/two").mkdirs();
		// The first 80000 bytes are already present; the full 150000 must result and the partial
		// file must be removed.
		Files.write(new File(b, "in/two/f.bin.galnevan_partial").toPath(), Arrays.copyOf(data, 80000));
		assertNull(send(a, b, "two", out, "f.bin"));
		waitfor("receiver done: ok");
		assertArrayEquals(data, Files.readAllBytes(new File(b, "in/two/f.bin").toPath()));
		assertFalse(new File(b, "in/two/f.bin.galnevan_partial").exists());

		// the file exists and overwrite is false: refused, and the sender is told why
		Ret ret = send(a, b, "one", out, "f.bin");
		assertNotNull(ret);
		assertTrue(ret.geterrmsg(), ret.geterrmsg().contains("can't overwrite"));

		// the sender's file does not exist: the receiver is told
		new File(b, "in/three").mkdirs();
		assertNotNull(send(a, b, "three", out, "missing.bin"));
		waitfor("receiver done: Sender was unable to send the file. Error: File does not exist to send.");
		// A refused send must leave nothing in the receiver's folder.
		assertEquals(0, new File(b, "in/three").list().length);

		// the receiver's disk is full: it reports the failed write, not a later size mismatch
		new File(b, "in/four").mkdirs();
		// Writes through this link go to /dev/full, which fails every write with No space left on
		// device.
		Files.createSymbolicLink(new File(b, "in/four/f.bin.galnevan_intransit").toPath(), new File("/dev/full").toPath());
		assertNotNull(send(a, b, "four", out, "f.bin"));
		waitfor("receiver done: Unable to receive file data: No space left on device");
	}

	@Test
	public void getfileinfo() throws Exception
	{
		File dir = tmp.newFolder("files");
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "sub/x.txt").toPath(), "12345".getBytes());
		String base = dir.getPath() + "/";
		ArrayList<HashMap<String, Object>> files = new ArrayList<HashMap<String, Object>>();
		// Fills one entry for base + sub/x.txt, with name, full path and size.
		assertNull(FileTransfer.getfileinfo(log, ft, base, "sub/", "x.txt", files));
		assertEquals("x.txt", files.get(0).get(FileTransfer.FILENAMEKEY));
		assertEquals(base + "sub/x.txt", files.get(0).get(FileTransfer.FULLPATHNAMEKEY));
		// The size is stored as a Long.
		assertEquals(5L, files.get(0).get(FileTransfer.FILESIZEEKEY));
		assertNotNull(FileTransfer.getfileinfo(log, ft, base, "sub/", "nothere.txt", files));
		// A missing file and a folder both return an error and add no entry, so the list stays at
		// one.
		assertNotNull(FileTransfer.getfileinfo(log, ft, base, "", "sub", files));
		assertEquals(1, files.size());
	}
}
