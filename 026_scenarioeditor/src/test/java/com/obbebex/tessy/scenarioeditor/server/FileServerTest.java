/*
 * Starts the file server once for the whole class and then talks to it over loopback sockets as a
 * client would: each call opens a connection, writes newline-ended lines and reads until the
 * server closes. The port is read from a user preference node, so startServer must run before any
 * send, and a missing port fails the assertion in send. All tests share one server and the
 * "-sceWorkPath" system property, which holds the working path. The last test clears that property
 * and sets it again by calling testobjectChanged directly, with no socket involved.
 */
package com.obbebex.tessy.scenarioeditor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.scenarioeditor.base.SCEActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.prefs.Preferences;

import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scenario editor's line server as the main program talks to it: the port from the
 * preferences, one command per connection.
 */
public class FileServerTest {

	/**
	 * Absolute path of target/module under the working directory; it is stored as the working path
	 * and expected back, character for character, in replies.
	 */
	static String workPath;

	@BeforeClass
	public static void startServer() throws Exception {
		// the activator (colours on the current display) as the platform would hand it out
		if (Display.getCurrent() == null) {
			// The new Display is not kept: creating it on this thread makes it the thread's
			// current display, where Display.getCurrent finds it.
			new Display();
		}
		// Fills the activator's private static field plugin by reflection, without a bundle start.
		Field plugin = SCEActivator.class.getDeclaredField("plugin");
		plugin.setAccessible(true);
		plugin.set(null, new SCEActivator());
		workPath = new File("target", "module").getAbsolutePath();
		// The key is used exactly as written, leading dash included; the tests read it back with
		// the same key.
		System.setProperty("-sceWorkPath", workPath);
		// Called once per class, so every test talks to this one server instance.
		FileServer.createFileServer();
	}

	/**
	 * Sends each line plus "\n", flushes, then reads single characters until end of stream, so the
	 * reply is complete only once the server closes the connection; a preference value of 0 means
	 * no port and fails the assertion.
	 */
	private static String send(String... lines) throws Exception {
		int port = Preferences.userRoot().node("Obbebex/Tessy/Scenario-Editor").getInt("ServerPort", 0);
		assertTrue(port > 0);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			Writer out = new OutputStreamWriter(socket.getOutputStream());
			for (String line : lines) {
				out.write(line + "\n");
			}
			out.flush();
			// Set after writing, so it limits only the reads; a server that never closes the
			// connection gives a SocketTimeoutException after ten seconds.
			socket.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			int c;
			StringBuilder reply = new StringBuilder();
			while ((c = in.read()) != -1) {
				reply.append((char) c);
			}
			return reply.toString();
		}
	}

	@Test
	public void getModulePathAnswersTheWorkingPath() throws Exception {
		assertEquals(workPath + "\n", send("GETMODULEPATH"));
	}

	@Test
	public void anUnchangedTestObjectPathIsAcknowledgedAtOnce() throws Exception {
		// A TESTOBJECTCHANGE naming the current path is answered with a lone newline and leaves
		// the property as it was.
		assertEquals("\n", send("TESTOBJECTCHANGE", workPath));
		assertEquals(workPath, System.getProperty("-sceWorkPath"));
	}

	@Test
	public void anUnknownCommandClosesWithoutAnswer() throws Exception {
		// An empty reply means the connection was closed with nothing written; the lower-case
		// command that follows must still work.
		assertEquals("", send("HELLO"));
		// the server takes the next connection
		assertEquals(workPath + "\n", send("getmodulepath"));
	}

	@Test
	public void aTestObjectChangeWithoutPathIsClosed() throws Exception {
		int port = Preferences.userRoot().node("Obbebex/Tessy/Scenario-Editor").getInt("ServerPort", 0);
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			socket.getOutputStream().write("TESTOBJECTCHANGE\n".getBytes());
			// Shutting down output ends the server's input, so the path line it waits for never
			// arrives.
			socket.shutdownOutput();
			socket.setSoTimeout(10000);
			// Here -1 means the server closed the connection without sending a single byte.
			assertEquals(-1, socket.getInputStream().read());
		}
		// the server takes the next connection
		assertEquals(workPath + "\n", send("GETMODULEPATH"));
	}

	@Test
	public void aFirstTestObjectPathIsTakenAndAnnounced() throws Exception {
		// Cleared so that workPath counts as the first test object path.
		System.clearProperty("-sceWorkPath");
		// A one-element array lets the anonymous listener hand back a value, since a captured
		// local must be effectively final.
		final String[] told = new String[1];
		FileServerListener listener = new FileServerListenerAdapter() {
			@Override
			public void testobjectChanged(FileServerEvent event) {
				// Reads the property while the event is being delivered, so the assertion shows it
				// was already set before listeners were told.
				told[0] = System.getProperty("-sceWorkPath");
			}
		};
		FileServer.getInstance().addFileServerListener(listener);
		try {
			FileServer.getInstance().testobjectChanged(workPath);
		} finally {
			// Removed in finally so the listener does not outlive this test on the shared
			// singleton.
			FileServer.getInstance().removeFileServerListener(listener);
		}
		assertEquals(workPath, told[0]);
	}
}
