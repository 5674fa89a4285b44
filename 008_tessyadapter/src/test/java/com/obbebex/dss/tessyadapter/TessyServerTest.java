/*
 * Runs the adapter's server loop on a background thread and drives it over a loopback socket, one
 * text command per line. Before each test the server_port preference is reset to 0 and then polled
 * until it turns nonzero, which is taken as the port the server listens on. After each test the
 * socket is closed and the server thread must end within 5 seconds. Each reply is read as a
 * decimal length, a space and then exactly that many characters.
 */
package com.obbebex.dss.tessyadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.util.prefs.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the adapter as TessyApplication does, on the debug-server stand-in, and talks to it as
 * the test driver would: through the port published in the preferences, over the line protocol.
 */
public class TessyServerTest
{
	private static final String OK = "COMMAND OK\n";

	private Thread server;
	private Socket socket;
	private BufferedReader in;
	private Writer out;

	@Before
	public void startServer() throws Exception
	{
		Preferences prefs = Preferences.userNodeForPackage(TessyServer.class);
		// Resetting the port first keeps the wait loop below from reading a port left in the
		// preferences by an earlier run.
		prefs.put("server_port", "0");
		final TessyServer tessyServer = new TessyServer(new DSSAdapter());
		// waitForClients blocks, so it gets its own thread while this one connects.
		server = new Thread(tessyServer::waitForClients);
		server.start();
		int port;
		while ((port = prefs.getInt("server_port", 0)) == 0)
		{
			Thread.sleep(10);
		}
		socket = new Socket(InetAddress.getLoopbackAddress(), port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out = new OutputStreamWriter(socket.getOutputStream());
	}

	@After
	public void stopServer() throws Exception
	{
		socket.close();
		server.join(5000);
		assertFalse("server still running", server.isAlive());
	}

	private String ask(String line) throws Exception
	{
		out.write(line + "\n");
		out.flush();
		StringBuilder length = new StringBuilder();
		// Reads the length prefix up to its space; for "11 COMMAND OK\n" the prefix is 11, exactly
		// the length of OK.
		for (int c = in.read(); c != ' '; c = in.read())
		{
			length.append((char) c);
		}
		char[] reply = new char[Integer.parseInt(length.toString())];
		// A single read may return fewer characters than asked for, so reading repeats until the
		// whole reply is in.
		for (int done = 0; done < reply.length; )
		{
			done += in.read(reply, done, reply.length - done);
		}
		return new String(reply);
	}

	private static String resource(String name) throws Exception
	{
		// The commands take file system paths, so the test resources are resolved from the class
		// path into files.
		return new File(TessyServerTest.class.getResource("/" + name).toURI()).getPath();
	}

	@Test(timeout = 20000)
	public void testRunsTestDriverToBreakpointAndExchangesBuffers() throws Exception
	{
		assertEquals(OK, ask("BEGINCONF " + resource("target.ccxml")));
		assertEquals(OK, ask("CPU SimCPU"));
		assertEquals(OK, ask("ENDCONF " + resource("driver.out")));
		assertEquals(OK, ask("BREAK ts_done"));
		// The RBUFFER reply expected below holds each written byte plus one, as fe becomes ff.
		assertEquals(OK, ask("WBUFFER 1 2 3 fe"));
		assertEquals(OK, ask("TARGET RUN"));
		assertEquals("STATE 4\n", ask("STATE WAIT"));
		assertEquals("RBUFFER 2 3 4 ff\n", ask("RBUFFER 4"));
		assertEquals(OK, ask("QUIT SERVER"));
	}

	@Test(timeout = 20000)
	public void testErrors() throws Exception
	{
		assertEquals(ProtocolConstants.UNKNOWN_COMMAND_ERROR("LOAD"), ask("LOAD driver.out"));
		// a failed write gets the error as its only reply
		assertEquals(ProtocolConstants.WRONG_PROTOCOL_ERROR, ask("WBUFFER 1 2"));
		assertEquals(ProtocolConstants.SESSION_ERROR, ask("RBUFFER 4"));
		assertEquals(OK, ask("BEGINCONF " + resource("target.ccxml")));
		assertEquals(OK, ask("ENDCONF " + resource("driver.out")));
		assertEquals("ERROR DSSAdapter: addBreakpoint: Setting breakpoint to ts_nowhere failed.", ask("BREAK ts_nowhere"));
		// reading past the end of the target memory is a debugger error, which stops the server
		assertEquals(ProtocolConstants.DEBUGGER_ERROR + " Address 0x200 (40000 bytes) is outside the target memory\n", ask("RBUFFER 40000"));
	}
}
