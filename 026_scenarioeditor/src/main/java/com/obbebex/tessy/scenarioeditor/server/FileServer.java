/*
 * Runs a single loopback TCP server on a port picked by the system and saves that port in the
 * preferences so the other process can connect. One background thread serves one client at a time:
 * it accepts, reads a command line, dispatches it, and then either closes the connection or keeps
 * it while a reply is pending. Replies go out through sendToTessy, which writes to the held client
 * and closes it; until then the thread polls every 100 ms. Data and test object changes are passed
 * to registered listeners. createFileServer must run before getInstance.
 */
package com.obbebex.tessy.scenarioeditor.server;

import com.obbebex.tessy.scenarioeditor.base.SCEActivator;
import com.obbebex.tessy.scenarioeditor.helper.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/*
 * Receives commands over a local socket. The server thread (started in
 * FileServer.start) never stops by itself.
 */
public class FileServer {

	/**
	 * Non-null once a server exists; the constructor refuses to build a second one.
	 */
	static ServerSocket fServerSocket;

	static Thread fThread;

	private static FileServer instance;

	/**
	 * The current connection, shared between the server thread and sendToTessy callers; null or
	 * closed makes the loop accept a new one.
	 */
	private Socket client = null;

	public final static String DATACHANGE = "DATACHANGE";

	public final static String EXIT = "EXIT";

	public final static String TESTOBJECTCHANGE = "TESTOBJECTCHANGE";

	public final static String REFRESH_ITE = "REFRESH_ITE";

	public final static String GET_PATH = "GETMODULEPATH";

	/**
	 * Replies end with a newline so the peer can read them as a line.
	 */
	public final static String TESSY_ACK = "\n";

	private List<FileServerListener> listeners = new ArrayList<FileServerListener>();

	private FileServer() {
		if (fServerSocket != null) {
			throw new RuntimeException("FileServer already created");
		}
		instance = this;

		try {
			// Accepts only loopback connections, with a backlog of 50 pending connections.
			fServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); // 0 means: take one from the
													// system.
			PreferenceManager.getInstance().putServerPort(fServerSocket.getLocalPort());
			System.out.println("sce server init...");
		} catch (Throwable e) {
			// Any failure is rethrown unchecked, carrying only the message.
			throw new RuntimeException(e.getMessage()); //$NON-NLS-1$
		}
	}

	public static FileServer getInstance() {
		if (instance == null)
			throw new RuntimeException("No FileServer object created!"); //$NON-NLS-1$
		return instance;
	}

	/**
	 * Later calls return the existing server without starting another thread.
	 */
	public static FileServer createFileServer() {
		if (instance == null) {
			FileServer fser = new FileServer();
			fser.start();
		}

		return instance;
	}

	private void start() {
		fThread = new Thread("File Server") {
			public void run() {
				System.out.println("sce server started, listening at Port " + fServerSocket.getLocalPort()); //$NON-NLS-1$
				String contentOfLine = ""; //$NON-NLS-1$
				while (true) {
					try {
						if (client == null || client.isClosed()) {
							System.out.println("waiting for connection! "); //$NON-NLS-1$
							client = fServerSocket.accept(); // waits for
																// connection
							BufferedReader br = new BufferedReader(new InputStreamReader(client.getInputStream()));
							// The first line is the command, matched after upper-casing, so
							// "datachange" matches DATACHANGE.
							contentOfLine = br.readLine();
							System.out.println("send:" + contentOfLine); //$NON-NLS-1$
							// The peer closed without sending anything.
							if (contentOfLine == null) {
								close();
								continue;
							}

							// the connection stays open when a reply is sent later
							boolean keepOpen;
							if (contentOfLine.toUpperCase().equals(EXIT)) {
								processExit();
								keepOpen = false;
							} else if (contentOfLine.toUpperCase().equals(DATACHANGE)) {
								dataChanged();
								// The client stays held, so the loop falls into the 100 ms wait
								// until sendToTessy or close releases it.
								keepOpen = true;
							} else if (contentOfLine.toUpperCase().equals(TESTOBJECTCHANGE)) {
								String pfad = br.readLine();// read the second
															// line
								System.out.println("path sended: " + pfad); //$NON-NLS-1$ //$NON-NLS-2$
								// A missing second line closes the connection without notifying
								// anyone.
								keepOpen = pfad != null;
								if (keepOpen) {
									testobjectChanged(pfad);
								}
							} else if (contentOfLine.toUpperCase().equals(REFRESH_ITE)) {
								keepOpen = false;
								refreshITEData();
							} else if (contentOfLine.toUpperCase().equals(GET_PATH)) {
								keepOpen = false;
								// sendToTessy closes and clears the client itself, so the close()
								// that follows finds nothing left to close.
								sendToTessy(SCEActivator.getDefault().getWorkingPath() + TESSY_ACK);
							} else {
								// Unknown commands are dropped silently.
								keepOpen = false;
							}
							if (keepOpen == false) {
								close();
							}
						} else {
							try {
								System.out.println("wait...");
								sleep(100);
							} catch (Exception e) {
								System.err.println("client sync: " + e);
							}
						}
					} catch (Throwable e) {
						// Errors are only logged and the loop continues, so one failed connection
						// does not stop the server.
						e.printStackTrace();
					}
				}
			}
		};

		// Start the File Server
		fThread.start();
	}

	/**
	 * Clearing client makes the next loop pass accept a new connection; calling this again does
	 * nothing.
	 */
	private void close() {
		System.out.println("closing "); //$NON-NLS-1$
		if (client != null) {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			client = null;
		}
	}

	/** Closes the workbench and exits the application */
	void processExit() {
		// Runs on the UI thread; System.exit in finally ends the process even if closing the
		// workbench throws.
		Runnable exitRunnable = new Runnable() {
			public void run() {
				try {
					PlatformUI.getWorkbench().close();
				} finally {
					System.exit(0);
				}
			}
		};
		Display.getDefault().asyncExec(exitRunnable);
	}

	public void addFileServerListener(FileServerListener listener) {
		// Duplicate registrations are ignored.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeFileServerListener(FileServerListener listener) {
		listeners.remove(listener);
	}

	private void dataChanged() {
		System.out.println("datachanged");
		// Listeners are called on the server thread, not the UI thread.
		for (FileServerListener listener : listeners) {
			listener.dataChanged(new FileServerEvent());
		}
	}

	public void testobjectChanged(String pfad) {
		// Compares case-insensitively with the "-sceWorkPath" system property, so the same path in
		// different case counts as unchanged and gets an immediate acknowledgement instead of a
		// listener call.
		if (!pfad.equalsIgnoreCase(System.getProperty("-sceWorkPath"))) {
			System.setProperty("-sceWorkPath", pfad);
			for (FileServerListener listener : listeners) {
				listener.testobjectChanged(new FileServerEvent());
			}
		} else {
			// path unchanged: acknowledge right away
			getInstance().sendToTessy(TESSY_ACK);
		}

	}

	private void refreshITEData() {
	}

	/**
	 * Shares a lock with sendToCV; it sends nothing when no client is held, and it always closes
	 * the connection afterwards, even if the write fails, so each connection gets at most one
	 * reply.
	 */
	public synchronized void sendToTessy(String message) {
		if (client != null) {
			try {
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
				bw.write(message);
				bw.flush();
				System.out.println("Send Message: " + message);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close();
			}
			client = null;
		}
	}

	public synchronized void sendToCV(String message) {
		int port;
		Socket clientCV = null;
		try {
			// An empty port string skips sending, and a port that fails to parse is only logged.
			String portStr = PreferenceManager.getInstance().getCVPort();
			// connect only if a port is configured
			if (!"".equals(portStr)) {
				port = Integer.parseInt(portStr);
				// Each message opens its own connection, which the finally block closes.
				clientCV = new Socket("localhost", port);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(clientCV.getOutputStream()));
				bw.write(message);
				bw.flush();
				System.out.println("Send Message to CV: " + message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (clientCV != null) {
				try {
					clientCV.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
