/*
 * Starts a Derby network server on a free loopback port. It then launches the DBD main class as a
 * child JVM pointed at that server and reads the child's output until it announces its own port.
 * The tests talk to the child over sockets, using newline-terminated ASCII commands, and expect
 * every answer to end with an empty line. Payloads such as test data and stub code travel as a
 * length argument followed by that many raw bytes. The static server, process, port and work
 * folder are set up once before all tests and torn down after them. Each test uses its own
 * database folder under the work folder.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the daemon as its own process, against a Derby network server on this machine, and talks
 * to it over its line protocol the way the test database client does.
 */
public class DBDTest {

	private static NetworkServerControl derby;
	private static Process daemon;
	/**
	 * Parsed from the child's ready line; every connect opens a new socket to this port.
	 */
	private static int daemonPort;
	/**
	 * Temporary folder that holds Derby's system home, the child's preferences root and each
	 * test's database folder.
	 */
	private static File work;

	@BeforeClass
	public static void startDaemon() throws Exception {
		work = Files.createTempDirectory("dbd").toFile();
		int derbyPort;
		// Binding to port 0 makes the system choose a free port, which is read and then released
		// so Derby can bind it.
		try (ServerSocket probe = new ServerSocket(0)) {
			derbyPort = probe.getLocalPort();
		}
		// Derby reads its system home when it boots, so this must be set before the server starts
		// for its databases and logs to land in the work folder.
		System.setProperty("derby.system.home", work.getPath());
		derby = new NetworkServerControl(InetAddress.getLoopbackAddress(), derbyPort);
		derby.start(null);
		// Pings up to 100 times, 100 ms apart (about 10 seconds), until the server answers.
		for (int i = 0; i < 100; i++) {
			try {
				derby.ping();
				break;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		// Runs the same Java runtime with the test's class path so the child sees the same
		// classes, with the user preferences root pointed into the work folder.
		ProcessBuilder builder = new ProcessBuilder(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.util.prefs.userRoot=" + new File(work, "prefs").getPath(),
				"-cp", System.getProperty("java.class.path"), "DBD");
		// The child learns the Derby port through this environment variable.
		builder.environment().put("TESSY_DERBYD_PORT", Integer.toString(derbyPort));
		builder.environment().put("TI_FLAGS", "-process");
		// Merging stderr into stdout lets one reader find the ready line and drain everything
		// else.
		builder.redirectErrorStream(true);
		daemon = builder.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(daemon.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("DBD ready at port ")) {
		}
		// From "DBD ready at port 4711 x" this takes "4711 x", splits it at the space and parses
		// 4711.
		daemonPort = Integer.parseInt(line.substring("DBD ready at port ".length()).split(" ")[0]);
		// Keeps reading the child's output in the background so a full pipe cannot block the
		// child; as a daemon thread it does not keep the test JVM alive.
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (IOException ignored) {
			}
		});
		drain.setDaemon(true);
		drain.start();
	}

	@AfterClass
	public static void stopDaemon() throws Exception {
		if (daemon != null) {
			// waitFor blocks until the child has ended, so the child is gone before Derby shuts
			// down under it.
			daemon.destroy();
			daemon.waitFor();
		}
		if (derby != null) {
			derby.shutdown();
		}
	}

	/**
	 * Each call opens a fresh socket and selects the database by folder path; the empty line is
	 * the acknowledgement.
	 */
	private static Socket connect(File database) throws IOException {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), daemonPort);
		send(socket, "CONNECT", database.getPath());
		assertEquals("", line(socket));
		return socket;
	}

	/**
	 * Writes each argument as its own ASCII line and flushes once, so a command and its arguments
	 * go out together.
	 */
	private static void send(Socket socket, String... lines) throws IOException {
		OutputStream out = socket.getOutputStream();
		for (String l : lines) {
			out.write((l + "\n").getBytes(StandardCharsets.US_ASCII));
		}
		out.flush();
	}

	/**
	 * Reading single bytes leaves anything after the newline, such as a payload, in the stream for
	 * the next read; the newline itself is dropped.
	 */
	private static String line(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			buffer.write(c);
		}
		return buffer.toString(StandardCharsets.US_ASCII);
	}

	/**
	 * The payload follows the length line with no newline; data.length() equals the byte count
	 * because the text is ASCII.
	 */
	private static void update(Socket socket, int kind, int testObject, int testStep, String data) throws IOException {
		send(socket, "UPDATE", Integer.toString(kind), Integer.toString(testObject), Integer.toString(testStep),
				Integer.toString(data.length()));
		socket.getOutputStream().write(data.getBytes(StandardCharsets.US_ASCII));
		assertEquals("", line(socket));
	}

	/**
	 * READ answers with a length line, exactly that many bytes, then the empty end line; a kind
	 * with nothing stored comes back with length 0.
	 */
	private static String readData(Socket socket, int kind, int testObject, int testStep) throws IOException {
		send(socket, "READ", Integer.toString(kind), Integer.toString(testObject), Integer.toString(testStep));
		int size = Integer.parseInt(line(socket));
		byte[] data = socket.getInputStream().readNBytes(size);
		assertEquals("", line(socket));
		return new String(data, StandardCharsets.US_ASCII);
	}

	@Test
	public void storedTestDataIsReadBackAfterReconnect() throws Exception {
		// Data written in one session must survive DISCONNECT and a new CONNECT to the same
		// folder; kind 3 was never written, so it reads back empty.
		File database = new File(work, "module1");
		try (Socket socket = connect(database)) {
			send(socket, "INSERT", "7", "3");
			assertEquals("", line(socket));
			update(socket, 1, 7, 3, "input:x=1;");
			update(socket, 2, 7, 3, "expected:y==2;");
			assertEquals("input:x=1;", readData(socket, 1, 7, 3));
			send(socket, "DISCONNECT");
			assertEquals("", line(socket));
		}
		try (Socket socket = connect(database)) {
			assertEquals("expected:y==2;", readData(socket, 2, 7, 3));
			assertEquals("", readData(socket, 3, 7, 3));
		}
	}

	@Test
	public void unknownCommandIsAcknowledgedAndTheConnectionGoesOn() throws Exception {
		try (Socket socket = connect(new File(work, "module2"))) {
			// An unknown command still gets the empty acknowledgement, and later commands on the
			// same socket work normally.
			send(socket, "NO_SUCH_COMMAND");
			assertEquals("", line(socket));
			send(socket, "INSERT", "1", "1");
			assertEquals("", line(socket));
			assertEquals("", readData(socket, 1, 1, 1));
		}
	}

	@Test
	public void purgedTestObjectLosesItsStubCode() throws Exception {
		try (Socket socket = connect(new File(work, "module3"))) {
			// INSERT_STUBCODE takes three ids and the code length, here 8 bytes for "return 1";
			// EXISTS_STUBCODE answers 1 or 0 and then the end line.
			send(socket, "INSERT_STUBCODE", "5", "9", "1", "8");
			socket.getOutputStream().write("return 1".getBytes(StandardCharsets.US_ASCII));
			assertEquals("", line(socket));
			send(socket, "EXISTS_STUBCODE", "5", "9", "1");
			assertEquals("1", line(socket));
			assertEquals("", line(socket));
			// Purging test object 9 removes the stub code stored with 9 as its second id.
			send(socket, "PURGE_TESTOBJECT_STUBCODE", "9");
			assertEquals("", line(socket));
			send(socket, "EXISTS_STUBCODE", "5", "9", "1");
			assertEquals("0", line(socket));
			assertEquals("", line(socket));
		}
	}

	@Test
	public void copiedTestStepKeepsItsStubCodeBesideAnEmptyStub() throws Exception {
		try (Socket socket = connect(new File(work, "module4"))) {
			// A stub of length 0 is sent with no payload bytes; copying step 1 of object 9 to step
			// 2 must carry the non-empty stub 5 along beside it.
			send(socket, "INSERT_STUBCODE", "4", "9", "1", "0");
			assertEquals("", line(socket));
			send(socket, "INSERT_STUBCODE", "5", "9", "1", "8");
			socket.getOutputStream().write("return 1".getBytes(StandardCharsets.US_ASCII));
			assertEquals("", line(socket));
			send(socket, "COPY_TESTDATA", "9", "1", "2");
			assertEquals("", line(socket));
			send(socket, "EXISTS_STUBCODE", "5", "9", "2");
			assertEquals("1", line(socket));
			assertEquals("", line(socket));
		}
	}

	@Test
	public void deletedTestItemLosesItsTestData() throws Exception {
		try (Socket socket = connect(new File(work, "module5"))) {
			update(socket, 1, 9, 2, "input:x=1;");
			// Deleting item 2 of object 9 removes that step's test data, so EXISTS_TESTSTEP
			// reports 0.
			send(socket, "DELETE_TESTITEM", "9", "2", "0");
			assertEquals("", line(socket));
			send(socket, "EXISTS_TESTSTEP", "9", "2");
			assertEquals("0", line(socket));
			assertEquals("", line(socket));
		}
	}

	@Test
	public void removedTestStepLosesItsTestDataAndKeepsItsTestCasesStubCode() throws Exception {
		try (Socket socket = connect(new File(work, "module6"))) {
			update(socket, 1, 9, 3, "input:x=1;");
			send(socket, "INSERT_STUBCODE", "5", "9", "2", "8");
			socket.getOutputStream().write("return 1".getBytes(StandardCharsets.US_ASCII));
			assertEquals("", line(socket));
			// Removing step 3 under 2 drops the step's data but must leave the stub code stored
			// under 9 and 2.
			send(socket, "REMOVE_TESTITEM", "9", "2", "3");
			assertEquals("", line(socket));
			send(socket, "EXISTS_TESTSTEP", "9", "3");
			assertEquals("0", line(socket));
			assertEquals("", line(socket));
			send(socket, "EXISTS_STUBCODE", "5", "9", "2");
			assertEquals("1", line(socket));
			assertEquals("", line(socket));
		}
	}
}
