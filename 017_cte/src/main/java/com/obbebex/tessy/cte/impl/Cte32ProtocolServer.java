/*
 * Connects the tool to a separate CTE process over two local channels. A UDP socket on the
 * loopback address receives notifications from the CTE, and a TCP socket carries
 * newline-terminated queries and commands to it. ServerThread publishes its UDP port in user
 * preferences, processPacket decodes each datagram, and the fire methods pass each event to
 * registered listeners, every one on a new thread. startCte launches the process, records its
 * command line and PID, and starts a WatcherThread that relaunches the process if it ends while a
 * command line is still set. The TCP socket is opened lazily from the port the CTE publishes, all
 * access to it holds fSocketLock, and stopCte clears the command line before it closes anything.
 */
package com.obbebex.tessy.cte.impl;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.library.kernel32.Kernel32;
import com.obbebex.tessy.cte.api.service.CteDocumentListener;
import com.obbebex.tessy.cte.api.service.CteEvent;
import com.obbebex.tessy.cte.api.service.CteEventListener;
import com.obbebex.tessy.cte.api.service.CteRestartListener;
import com.obbebex.tessy.cte.api.service.ICte32ProtocolServer;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.helper.XMLHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.osgi.service.component.ComponentContext;

public class Cte32ProtocolServer implements ICte32ProtocolServer {

	/**
	 * Each listener set is its own monitor: add, remove, clear and every fire loop synchronize on
	 * it, so another thread registering a listener does not disturb an iteration.
	 */
	private final Set<CteDocumentListener> fDocumentListeners = new HashSet<>();
	private final Set<CteEventListener> fEventListeners = new HashSet<>();
	private final Set<CteRestartListener> fRestartListeners = new HashSet<>();
	private ServerThread fServerThread;
	/**
	 * A non-null value tells the watcher to relaunch the process when it ends; stopCte sets it to
	 * null so an intended shutdown is not undone.
	 */
	private String fCommandLine;
	/**
	 * TCP connection to the CTE. getSocket opens it lazily, and it is reset to null after any I/O
	 * failure so the next call reconnects.
	 */
	private Socket fSocket;
	/**
	 * Reentrant because transieve holds it while send and receive take it again.
	 */
	private final Lock fSocketLock = new ReentrantLock();
	/**
	 * PID returned by FileUtilities.detached; 0 means no CTE was started, and isRunning reports
	 * false for it.
	 */
	private int fPID;
	private WatcherThread fWatcherThread;

	/**
	 * While true, notifications from the CTE are dropped, not queued; restart events are still
	 * fired.
	 */
	private boolean fIgnoreEvents;

	/**
	 * Resets the published ports and buffer size to 0, which is the value getSocket treats as no
	 * port published.
	 */
	public Cte32ProtocolServer()
	{
		Preferences.userRoot().node("Obbebex/Tessy-31/CteProtocolServer").put("Port", "0");
		Preferences.userRoot().node("Obbebex/Tessy-31/CteProtocolServer").put("BufferSize", "0");
		Preferences.userRoot().node("Obbebex/Tessy-31/CTE").put("Port", "0");
	}

	/**
	 * Starts the UDP listener; deactivate only interrupts it, and its loop checks the flag between
	 * datagrams.
	 */
	protected void activate(ComponentContext context) throws Exception {
		fServerThread = new ServerThread();
		fServerThread.start();
	}

	protected void deactivate(ComponentContext context) throws Exception {
		fServerThread.interrupt();
	}

	@Override
	public void addCteDocumentListener(CteDocumentListener listener) {
		synchronized (fDocumentListeners) {
			fDocumentListeners.add(listener);
		}
	}

	@Override
	public void removeCteDocumentListener(CteDocumentListener listener) {
		synchronized (fDocumentListeners) {
			fDocumentListeners.remove(listener);
		}
	}

	@Override
	public void addCteEventListener(CteEventListener listener) {
		synchronized (fEventListeners) {
			fEventListeners.add(listener);
		}
	}

	@Override
	public void removeCteEventListener(CteEventListener listener) {
		synchronized (fEventListeners) {
			fEventListeners.remove(listener);
		}
	}

	@Override
	public void addCteRestartListener(CteRestartListener listener) {
		synchronized (fRestartListeners) {
			fRestartListeners.add(listener);
		}
	}

	@Override
	public void removeCteRestartListener(CteRestartListener listener) {
		synchronized (fRestartListeners) {
			fRestartListeners.remove(listener);
		}
	}

	/**
	 * Polls the CTE process every 100 ms. A result of 0 from FileUtilities.wait counts as still
	 * running, and any other result counts as the process having ended.
	 */
	private class WatcherThread extends Thread {
		WatcherThread() {
			super("Tessy Cte Watcher");
			setDaemon(true);
		}

		@Override
		public void run() {
			// The handle belongs to the fPID current when the thread starts, so every relaunch
			// needs a new watcher.
			int handle = Kernel32.getProcessHandle(fPID);
			while (true) {
				switch (FileUtilities.wait(handle, 100)) {
				default:
					// fCommandLine is null after stopCte, so an intended shutdown ends the watcher
					// without a relaunch.
					if (fCommandLine != null) {
						FileUtilities.trace("CTE process died unexpected, restarting a new instance\n");
						try {
							// Interruptible because stopCte holds this lock while it interrupts
							// and joins the watcher; a plain lock here would wait forever.
							fSocketLock.lockInterruptibly();
						} catch (InterruptedException e) {
							return;
						}
						try {
							try {
								// Drops the old CTE's published port so getSocket cannot reconnect
								// to it; the new process publishes its own.
								Preferences.userRoot().node("Obbebex/Tessy-31/CTE").clear();
								Preferences.userRoot().flush();
							} catch (BackingStoreException e) { }
							try {
								// fSocket may already be null; the resulting exception is caught,
								// and the finally block forces a reconnect either way.
								fSocket.close();
							} catch (Exception e) {
								// Ignore
							} finally {
								fSocket = null;
							}
							// Relaunches with the same command line and starts a fresh watcher for
							// the new PID, after which this thread returns.
							fPID = FileUtilities.detached(fCommandLine);
							fWatcherThread = new WatcherThread();
							fWatcherThread.start();
							fireRestartEvent();
						} finally {
							fSocketLock.unlock();
						}
					}
					return;
				// 0 means the wait timed out with the process alive, so polling continues unless
				// stopCte has interrupted the thread.
				case 0:
					if (!isInterrupted())
						break;
					return;
				}
			}
		}
	}

	private class ServerThread extends Thread {

		ServerThread() {
			super("Tessy Cte Protocol Server");
			setDaemon(true);
		}

		@Override
		public void run() {
			DatagramSocket socket;
			int length;

			try {
				// Port 0 lets the system pick a free port, which is then published for the CTE.
				socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				int port_value = socket.getLocalPort();
				// Also sizes the packet buffer below; a longer datagram is truncated to this size.
				length = socket.getReceiveBufferSize();

				Preferences.userRoot().
					node("Obbebex/Tessy-31/CteProtocolServer").
					put("Port", String.valueOf(port_value));

				Preferences.userRoot().
					node("Obbebex/Tessy-31/CteProtocolServer").
					put("BufferSize", String.valueOf(length));
				// Java preferences are files here (the registry on Windows): write them out for the CTE process.
				Preferences.userRoot().node("Obbebex/Tessy-31/CteProtocolServer").flush();

				FileUtilities.trace("Tessy Cte Protocol Server ready @ port %d\n", port_value);
			} catch(Throwable t) {
				// Any setup failure ends the thread with this exception, and no notifications are
				// received afterwards.
				throw new RuntimeException(new StringBuilder().append("Failed to setup server port; ").append(t.getMessage()).toString());
			}

			byte[] buffer = new byte[length];
			// processPacket is passed the datagram's own length because the shared buffer may
			// still hold bytes from a longer earlier datagram.
			DatagramPacket packet = new DatagramPacket(buffer, length);

			while(!Thread.interrupted()) {
				try {
					socket.receive(packet);

					processPacket(packet.getData(), packet.getLength());

				} catch(InterruptedIOException | ClosedByInterruptException e) {
					// Sets the interrupt flag again so the loop condition ends the thread; any
					// other error is dropped and receiving continues.
					interrupt();
				} catch(Throwable t) {
				}
			}
		}
	}

	/**
	 * Byte 0 selects the message kind. A document message carries its operation in byte 1, and an
	 * item message carries the object kind in byte 1, the detail in byte 2 and the decimal id as
	 * text from byte 3. For example, ITEM, TREEITEM, CREATED followed by "42" calls
	 * fireTreeItemChanged(42, CREATED). Unknown kinds are ignored.
	 */
	void processPacket(final byte[] data, final int length) {
		final byte type = data[0];

		if (PROTOCOL_TYPE_SELECTION == type) {
			fireDocumentEvent(PROTOCOL_DOCUMENT_SELECTION);
		}
		else if (PROTOCOL_TYPE_DOCUMENT == type) {
			final byte operation = data[1];
			fireDocumentEvent(operation);
		}
		else if (PROTOCOL_TYPE_ITEM == type) {
			final byte object = data[1];
			final byte detail = data[2];
			// parseInt returns 0 for text that is not a number, so a malformed id is reported as
			// item 0.
			final Integer id = parseInt(new String(data, 3, length - 3));

			if (PROTOCOL_OBJECT_TREEITEM == object)
				fireTreeItemChanged(id, detail);
			else if (PROTOCOL_OBJECT_TESTITEM == object)
				fireTestItemChanged(id, detail);
		}
	}

	/**
	 * Builds the event once and gives it to each event listener on a new thread, so a slow
	 * listener does not block the receive loop; the delivery order is undefined.
	 */
	private void fireTreeItemChanged(int id, byte detail) {
		if(fIgnoreEvents)
			return;

		final CteEvent event = new CteEvent() {
			@Override
			public Type getType() { return Type.TREE_ITEM; }

			@Override
			public int getId() { return id; }

			@Override
			public com.obbebex.tessy.cte.api.service.CteEvent.Detail getDetail() {
				// Detail codes other than created, changed and deleted map to null, so listeners
				// must allow for a null detail.
				switch (detail) {
				case PROTOCOL_ITEM_CREATED: return Detail.CREATED;
				case PROTOCOL_ITEM_CHANGED: return Detail.CHANGED;
				case PROTOCOL_ITEM_DELETED: return Detail.REMOVED;
				default:
					return null;
				}
			}
		};

		synchronized (fEventListeners) {
			for (final CteEventListener listener: fEventListeners) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						listener.handleEvent(event);
					}
				}).start();
			}
		}
	}

	/**
	 * Same as fireTreeItemChanged, but the event is typed TEST_ITEM.
	 */
	private void fireTestItemChanged(int id, byte detail) {
		if(fIgnoreEvents)
			return;

		final CteEvent event = new CteEvent() {
			@Override
			public Type getType() { return Type.TEST_ITEM; }

			@Override
			public int getId() { return id; }

			@Override
			public com.obbebex.tessy.cte.api.service.CteEvent.Detail getDetail() {
				switch (detail) {
				case PROTOCOL_ITEM_CREATED: return Detail.CREATED;
				case PROTOCOL_ITEM_CHANGED: return Detail.CHANGED;
				case PROTOCOL_ITEM_DELETED: return Detail.REMOVED;
				default:
					return null;
				}
			}
		};

		synchronized (fEventListeners) {
			for (final CteEventListener listener: fEventListeners) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						listener.handleEvent(event);
					}
				}).start();
			}
		}
	}

	/**
	 * Each listener gets its own thread, where the operation byte selects the callback; an unknown
	 * byte calls nothing.
	 */
	private void fireDocumentEvent(final byte operation) {
		if(fIgnoreEvents)
			return;

		synchronized (fDocumentListeners) {
			for (final CteDocumentListener listener: fDocumentListeners) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						switch(operation) {
						case PROTOCOL_DOCUMENT_OPENED:
							listener.documentOpened();
							break;

						case PROTOCOL_DOCUMENT_MODIFIED:
							listener.documentModified();
							break;

						case PROTOCOL_DOCUMENT_CLOSED:
							listener.documentClosed();
							break;

						case PROTOCOL_DOCUMENT_SAVED:
							listener.documentSaved();
							break;

						case PROTOCOL_DOCUMENT_SELECTION:
							listener.selectionChanged();
							break;
						}
					}
				}).start();
			}
		}
	}

	/**
	 * fIgnoreEvents is not checked here, so listeners learn of a relaunch even while events are
	 * ignored.
	 */
	private void fireRestartEvent() {
		synchronized (fRestartListeners) {
			for (final CteRestartListener listener: fRestartListeners) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						listener.handleCteRestarted();
					}
				}).start();
			}
		}
	}

	/**
	 * Sends three header bytes and the decimal id ending in a newline, then reads one reply line
	 * of dot-separated ids. For example, the reply "1.4.9" gives [1, 4, 9]; no connection or an
	 * empty reply gives an empty list.
	 */
	@Override
	public List<Integer> queryPath(long id) {
		final List<Integer> result = new ArrayList<>();
		final String query = String.format("%s%s\n", new String(new byte[] { PROTOCOL_TYPE_QUERY, PROTOCOL_OBJECT_TREEITEM, PROTOCOL_QUERY_PATH }), Long.toString(id));

		final String answer = transieve(query);

		if ((null == answer) || answer.isEmpty())
			return result;

		// split takes a regular expression, hence the escaped dot.
		for (final String i: answer.split("\\.")) {
			result.add(parseInt(i));
		}

		return result;
	}

	/**
	 * Same request shape as queryPath, but the reply lists the ids separated by commas.
	 */
	@Override
	public List<Integer> queryChildren(byte type, long id) {
		final List<Integer> result = new ArrayList<>();
		final String query = String.format("%s%s\n", new String(new byte[] { PROTOCOL_TYPE_QUERY, type, PROTOCOL_QUERY_CHILDREN }), Long.toString(id));

		final String answer = transieve(query);

		if ((null == answer) || answer.isEmpty())
			return result;

		for (final String i: answer.split(",")) {
			result.add(parseInt(i));
		}

		return result;
	}

	@Override
	public List<Integer> queryMarks(long id) {
		final List<Integer> result = new ArrayList<>();
		final String query = String.format("%s%s\n", new String(new byte[] { PROTOCOL_TYPE_QUERY, PROTOCOL_OBJECT_TESTITEM, PROTOCOL_QUERY_MARKS }), Long.toString(id));

		final String answer = transieve(query);

		if ((null == answer) || answer.isEmpty())
			return result;

		for (final String i: answer.split(",")) {
			result.add(parseInt(i));
		}

		return result;
	}

	/**
	 * decode turns escaped \n sequences in the single-line reply back into line breaks and turns a
	 * missing reply into "".
	 */
	@Override
	public String queryName(byte type, long id) {
		final String query = String.format("%s%s\n", new String(new byte[] { PROTOCOL_TYPE_QUERY, type, PROTOCOL_QUERY_NAME }), Long.toString(id));

		return decode(transieve(query));
	}

	@Override
	public String queryDescription(byte type, long id) {
		final String query = String.format("%s%s\n", new String(new byte[] { PROTOCOL_TYPE_QUERY, type, PROTOCOL_QUERY_DESCRIPTION }), Long.toString(id));

		return decode(transieve(query));
	}

	@Override
	public String querySpecification(byte type, long id) {
		final String query = String.format("%s%s\n", new String(new byte[] { PROTOCOL_TYPE_QUERY, type, PROTOCOL_QUERY_SPECIFICATION }), Long.toString(id));

		return decode(transieve(query));
	}

	/**
	 * A missing, empty or non-numeric reply yields 0.
	 */
	@Override
	public int queryType(byte type, long id) {
		final String query = String.format("%s%s\n", new String(new byte[] { PROTOCOL_TYPE_QUERY, type, PROTOCOL_QUERY_TYPE }), Long.toString(id));

		final String result = decode(transieve(query));

		if ((null == result) || result.isEmpty())
			return 0;

		return parseInt(result);
	}

	/**
	 * The request carries no id, only the query kind and the selection code before the newline.
	 */
	@Override
	public List<Integer> querySelection() {
		final List<Integer> result = new ArrayList<>();
		final String query = String.format("%s\n", new String(new byte[] { PROTOCOL_TYPE_QUERY, PROTOCOL_QUERY_SELECTION }));

		final String answer = transieve(query);

		if ((null == answer) || answer.isEmpty())
			return result;

		for (final String i: answer.split(",")) {
			result.add(parseInt(i));
		}

		return result;
	}

	/**
	 * Lenient parse: null or malformed text gives 0 rather than an exception, so an id of 0 may
	 * stand for a bad reply.
	 */
	int parseInt(final String value) {
		int result = 0;

		if (null != value)
			try {
				result = Integer.parseInt(value);
			} catch (Throwable t) {
				System.err.println("Failed to parse `" + value + "`");
			}

		return result;
	}

	@Override
	public void setTestItemState(long id, int state) {
		// The id and state are separated by a carriage return inside one newline-terminated
		// request; transieve also waits for and discards one reply line.
		String request = String.format("%s%s\r%s\n", new String(new byte[] { PROTOCOL_TYPE_ITEM, PROTOCOL_OBJECT_TESTITEM, PROTOCOL_ITEM_STATE }), Long.toString(id), Integer.toString(state));

		transieve(request);
	}

	@Override
	public void refreshItemView(byte type) {
		String request = String.format("%s\n", new String(new byte[] { PROTOCOL_TYPE_ITEM, type, PROTOCOL_ITEM_REFRESH }));

		transieve(request);
	}

	@Override
	public void setTreeItemVariable(long id, boolean selected, boolean value) {
		// selected chooses between the two item codes, and value is sent as "1" or "0".
		String request = String.format("%s%s\r%s\n", new String(new byte[] { PROTOCOL_TYPE_ITEM, PROTOCOL_OBJECT_TREEITEM, selected ? PROTOCOL_ITEM_SELECTED_VARIABLE : PROTOCOL_ITEM_VARIABLES }), Long.toString(id), (value ? "1" : "0"));

		transieve(request);
	}

	@Override
	public void setItemAttribute(byte type, byte attr, String value) {
	}

	/**
	 * Clears the document and event listeners before stopping, so no notifications reach them
	 * during shutdown; restart listeners stay registered.
	 */
	@Override
	public void closeDocument() {
		synchronized (fDocumentListeners) {
			fDocumentListeners.clear();
		}

		synchronized (fEventListeners) {
			fEventListeners.clear();
		}

		stopCte();
	}

	@Override
	public void saveDocument() {
		String request = String.format("%s\n", new String(new byte[] { PROTOCOL_TYPE_DOCUMENT, PROTOCOL_DOCUMENT_SAVE }));

		transieve(request);
	}

	/**
	 * Replaces each literal backslash-n pair with a newline; null becomes the empty string.
	 */
	private String decode(String input) {

		if (null != input)
			return input.replaceAll("\\\\n", "\n");

		return "";
	}

	/**
	 * Holds the lock across send and receive so each reply is read by the thread that sent the
	 * matching request.
	 */
	private String transieve(String query) {
		try {
			fSocketLock.lock();

			send(query);

			return receive();
		} finally {
			fSocketLock.unlock();
		}
	}

	/**
	 * Reads bytes up to a line feed and drops carriage returns. Returns null when no socket is
	 * available, when the stream ends first, or after an I/O error, which also closes and drops
	 * the socket.
	 */
	private String receive() {
		try {
			fSocketLock.lock();

			Socket socket = getSocket();

			if (socket != null)
				try {
					ByteArrayOutputStream os = new ByteArrayOutputStream(1024);

					InputStream is = socket.getInputStream();
					int c;

					while(-1 != (c = is.read())) {
						if (10 == c)
							return os.toString();

						if (13 != c)
							os.write(c);
					}

				} catch (IOException e) {
					e.printStackTrace();
					try {
						fSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					fSocket = null;
				}

			return null;
		} finally {
			fSocketLock.unlock();
		}
	}

	/**
	 * Encodes with the platform default charset; on failure the socket is closed and cleared so
	 * the next call reconnects. Without a socket the query is dropped.
	 */
	private void send(String query) {
		try {
			fSocketLock.lock();

			Socket socket = getSocket();

			if (socket != null)
				try {
					byte[] bytes = query.getBytes();
					socket.getOutputStream().write(bytes);
				} catch (IOException e) {
					e.printStackTrace();
					try { fSocket.close(); } catch (IOException e1) { e1.printStackTrace(); }
					fSocket = null;
				}
		} finally {
			fSocketLock.unlock();
		}
	}

	private String bytes2string(byte[] bytes) {
		StringBuilder sb = new StringBuilder();

		for (int c=0; c < bytes.length - 1; c++) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(XMLHelper.toHexString(bytes[c]));
		}

		return sb.toString();
	}

	/**
	 * Connects only when no socket is open and the CTE has published a non-zero port; otherwise it
	 * returns null, which callers treat as no answer.
	 */
	private Socket getSocket() {
		if (null == fSocket) {
			// Java preferences are files here (the registry on Windows): the second sync reads what the CTE process wrote.
			try { Preferences.userRoot().node("Obbebex/Tessy-31/CTE").sync(); Preferences.userRoot().node("Obbebex/Tessy-31/CTE").sync(); } catch (BackingStoreException e) { }
			int port = Preferences.userRoot().
					node("Obbebex/Tessy-31/CTE").
					getInt("Port", 0);

			if (0 != port) {
				try {
					// A failed connection leaves fSocket null, so the next call tries again.
					fSocket = new Socket("localhost", port);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return fSocket;
	}

	/**
	 * Clears the published port and window so getSocket cannot reach an earlier CTE, then builds
	 * the command line, launches the process detached and starts the watcher, all under the socket
	 * lock.
	 */
	@Override
	public void startCte(int parent_window, TestObject testobject) {
		try {
			fSocketLock.lock();

			Preferences.userRoot().
				node("Obbebex/Tessy-31/CTE").
				remove("Port");

			Preferences.userRoot().
				node("Obbebex/Tessy-31/CTE").
				remove("Window");
			try { Preferences.userRoot().node("Obbebex/Tessy-31/CTE").flush(); } catch (BackingStoreException e) { }

			File file = null;
			int pid = Kernel32.getpid();

			// Passes the parent window handle and this process's id to the CTE.
			String command = String.format("%s -hwnd=%d -pid=%d",
					new File(FileUtilities.getInstallPath(), "bin/cte/server/cte-server.exe").getPath(), parent_window, pid);

			// At first try the name stored in the attribute.

			if ((null != testobject.getAttribute("CTE File")) &&
				(!(file = new File(testobject.expand("CTE File"))).exists()))
				file = null;

			// At second try the default value.

			if (null == file)
				file = new File(testobject.getDatabaseFolder().getAbsolutePath(),
					String.format("%s.cte", testobject.getName()));

			// It's not a new file: load.

			if (file.exists()) {
				// An existing file is passed by path; otherwise the -new option with the test
				// object's name comes before the path.
				command += String.format(" \"%s\"", file.getAbsolutePath());
			}
			else
				command += String.format(" -new=\"%s\" \"%s\"", testobject.getName(), file.getAbsolutePath());

			// The watcher relaunches with exactly this command if the process ends.
			fCommandLine = command;

			fPID = FileUtilities.detached(command);

			fWatcherThread = new WatcherThread();
			fWatcherThread.start();
		} finally {
			fSocketLock.unlock();
		}
	}

	/**
	 * Stops the watcher first so it cannot relaunch. It then waits up to about 5 s (50 × 100 ms)
	 * for a starting CTE to publish its port, sends the close request, shuts the socket, and waits
	 * up to about 2 s (20 × 100 ms) for the process to end, throwing if it is still alive.
	 */
	@Override
	public void stopCte() {
		try {
			fSocketLock.lock();

			int handle = Kernel32.getProcessHandle(fPID);

			if (fWatcherThread != null) {
				fWatcherThread.interrupt();
				// The interrupt ends the watcher's poll or its lock attempt, and join waits until
				// any relaunch in progress has finished.
				try { fWatcherThread.join(); } catch (InterruptedException e) { }
				fWatcherThread = null;
			}

			// The handle was taken before fPID is cleared, so the waits below still watch the old
			// process.
			fCommandLine = null;
			fPID = 0;

			// A CTE not queried yet is reached at the port it publishes once it is up; left running,
			// it would publish that port over the next one's.
			for (int count = 0; fSocket == null && count < 50 && 0 == FileUtilities.wait(handle, 100) && getSocket() == null; count++) { }

			Preferences.userRoot().
				node("Obbebex/Tessy-31/CTE").
				remove("Port");

			Preferences.userRoot().
				node("Obbebex/Tessy-31/CTE").
				remove("Window");

			// With no connection, no close request is sent and the method returns without waiting
			// for the process.
			if (fSocket != null) {
				send(String.format("%s\n", new String(new byte[] { PROTOCOL_TYPE_DOCUMENT, PROTOCOL_DOCUMENT_CLOSE })));
				try {
					fSocket.shutdownInput();
					fSocket.shutdownOutput();
					fSocket.close();
				} catch(Throwable t) {
					t.printStackTrace();
				} finally {
					fSocket = null;
				}

				int count = 0;

				boolean is_running = true;

				while(count < 20 && is_running) {
					is_running = (0 == FileUtilities.wait(handle, 100));
					count ++;
				}

				if (is_running)
					throw new RuntimeException("Waiting for running CTE instance to terminate timed out.");
			}
		} finally {
			fSocketLock.unlock();
		}
	}

	@Override
	public void setIgnoreEvents(boolean value) {
		fIgnoreEvents = value;
	}

	/**
	 * A 10 ms wait returning 0 counts as running; a zero PID or a zero handle counts as stopped.
	 */
	@Override
	public boolean isRunning() {
		if (0 != fPID) {
			int handle = Kernel32.getProcessHandle(fPID);
			if (0 != handle)
				return (FileUtilities.wait(handle, 10) == 0);
		}

		return false;
	}
}
