package com.obbebex.tessy.coverageviewer.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The viewer's socket server: each CHECKFLOW connection gets its own answer, also when the next
 * connection comes in before the UI thread has answered.
 */
// a server whose loop has ended answers no later test
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileServerTest {

	static Display display;
	static String flow;
	static Preferences viewerNode = Preferences.userRoot().node("Obbebex/Tessy/Coverage-Viewer");
	static String viewerPort;

	@BeforeClass
	public static void start() throws Exception {
		display = Display.getCurrent() != null ? Display.getCurrent() : new Display();
		SysWrap.showMessageDialogs = false;
		flow = new File(FileServerTest.class.getResource("/com/obbebex/tessy/coverageviewer/ifelse_flow.xml").toURI()).getPath();
		// the server publishes its port where a running viewer has its own
		viewerPort = viewerNode.get("ServerPort", null);
		FileServer.createFileServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		// the flow tester turns them on again when done
		SysWrap.showMessageDialogs = false;
		if (viewerPort != null) {
			viewerNode.put("ServerPort", viewerPort);
		} else {
			viewerNode.remove("ServerPort");
		}
		viewerNode.flush();
	}

	private static Socket send(String command, String payload) throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), FileServer.fServerSocket.getLocalPort());
		socket.setSoTimeout(5000);
		OutputStream out = socket.getOutputStream();
		out.write((command + "\n" + payload + "\n.\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
		// the server reads the payload, then hands the command to the UI thread and takes the next
		// connection
		while (!payload.equals(FileServer.fXML)) {
			Thread.sleep(10);
		}
		Thread.sleep(200);
		return socket;
	}

	private static String answer(Socket socket) throws Exception {
		// runs what the server handed to the UI thread
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			try {
				if (!display.readAndDispatch()) {
					Thread.sleep(10);
				}
			} catch (RuntimeException noWorkbench) {
				// without a workbench the check fails ("0"), its error is listed before the running
				// plug-in's log (none here) is asked for
			}
			if (socket.getInputStream().available() > 0) {
				break;
			}
		}
		InputStream in = socket.getInputStream();
		byte[] reply = in.readAllBytes();
		socket.close();
		return new String(reply, StandardCharsets.UTF_8);
	}

	@Test
	public void aFlowCheckIsAnsweredOnItsOwnConnection() throws Exception {
		Socket first = send("CHECKFLOW", flow);
		// the same file by another name, so the test sees when its payload is read
		Socket second = send("CHECKFLOW", new File(flow).getParent() + "/./ifelse_flow.xml");

		assertTrue(answer(first).matches("[01]"));
		assertTrue(answer(second).matches("[01]"));
	}

	@Test
	public void anEmptyLineIsPartOfThePayload() throws Exception {
		FileServer.fXML = null;
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), FileServer.fServerSocket.getLocalPort());
		socket.setSoTimeout(5000);
		socket.getOutputStream().write(("CHECKFLOW\n\n" + flow + "\n.\n").getBytes(StandardCharsets.UTF_8));
		long end = System.currentTimeMillis() + 5000;
		while (!flow.equals(FileServer.fXML) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(flow, FileServer.fXML);
		assertTrue(answer(socket).matches("[01]"));
	}
}
