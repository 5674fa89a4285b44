/*
 * Stand-in for exp32.exe, the test driver program that generates, compiles and runs the test
 * driver of a test object on the target and reports the execution states to the execution
 * service. It compiles and runs nothing. Called as `exp32.exe <script.tbs>`, it reads the script
 * the execution job writes:
 *   line 1: <project root> <project id> <action mask> <instrumentation mask>
 *   line 2: <module id> <test object id> <test case id>...
 * and sends the execution service (UDP on localhost, port in the Java preferences node
 * Obbebex/Tessy-30/ExecutionServer, key Port) the telegrams "<protocol> <ids...> <mask>", waiting
 * for the one-byte acknowledgement of each: DRIVER_GENERATED and DRIVER_BUILD of the test object
 * for the actions "generate driver" and "compile", EXECUTED of each test case and TEST_EXECUTED
 * of the test object for the action "execute", and at the end the test object end telegram with
 * mask 0, which has the service evaluate the test object. Before the test cases it sends EXECUTED
 * for each test step of the test object that has test data: their ids are read from the module's
 * test database (<project root>/.../<module id as 8 hex digits>/.database/DERBY, through the Derby
 * network server on localhost, port TESSY_DERBYD_PORT or 1527). No actual values are written.
 * Exit code 0, or 1 for a bad script or no execution service.
 */

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

public class Exp32 {

    // telegram protocols of the execution service
    private static final int PROTOCOL_TESTOBJECT_STATE = 3;
    private static final int PROTOCOL_TESTCASE_STATE = 4;
    private static final int PROTOCOL_TESTSTEP_STATE = 5;
    private static final int PROTOCOL_TESTOBJECT_END = 6;

    // action mask bits of the script
    private static final int ACTION_GENERATE_DRIVER = 0x0001;
    private static final int ACTION_COMPILE = 0x0002;
    private static final int ACTION_EXECUTE = 0x0004;

    // state bits: TestExecutionState ordinals above bit 40, TestDataState ordinals above bit 8
    private static final long DRIVER_GENERATED = 1L << 40;
    private static final long DRIVER_BUILD = 1L << 41;
    private static final long TEST_EXECUTED = 1L << 42;
    private static final long EXECUTED = 1L << (8 + 1);

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: exp32.exe <script.tbs>");
            System.exit(1);
        }
        List<String> lines = Files.readAllLines(new File(args[0]).toPath(), StandardCharsets.UTF_8);
        if (lines.size() < 2) {
            System.err.println("exp32: bad script " + args[0]);
            System.exit(1);
        }
        String[] head = lines.get(0).trim().split("\\s+");
        String[] ids = lines.get(1).trim().split("\\s+");
        if (head.length < 4 || ids.length < 2) {
            System.err.println("exp32: bad script " + args[0]);
            System.exit(1);
        }
        long project = Long.parseLong(head[1]);
        int actions = Integer.parseInt(head[2]);
        long module = Long.parseLong(ids[0]);
        long testObject = Long.parseLong(ids[1]);
        int port = Preferences.userRoot().node("Obbebex/Tessy-30/ExecutionServer").getInt("Port", 0);
        if (port == 0) {
            System.err.println("exp32: the execution service is not running");
            System.exit(1);
        }
        String object = project + " " + module + " " + testObject;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            InetAddress host = InetAddress.getLoopbackAddress();
            if ((actions & ACTION_GENERATE_DRIVER) != 0) {
                send(socket, host, port, PROTOCOL_TESTOBJECT_STATE + " " + object + " " + DRIVER_GENERATED);
            }
            if ((actions & ACTION_COMPILE) != 0) {
                send(socket, host, port, PROTOCOL_TESTOBJECT_STATE + " " + object + " " + DRIVER_BUILD);
            }
            if ((actions & ACTION_EXECUTE) != 0) {
                for (long step : testSteps(new File(head[0]), module, testObject)) {
                    send(socket, host, port, PROTOCOL_TESTSTEP_STATE + " " + object + " 0 " + step + " " + EXECUTED);
                }
                for (int i = 2; i < ids.length; i++) {
                    send(socket, host, port, PROTOCOL_TESTCASE_STATE + " " + object + " " + ids[i] + " " + EXECUTED);
                }
                send(socket, host, port, PROTOCOL_TESTOBJECT_STATE + " " + object + " " + TEST_EXECUTED);
            }
            send(socket, host, port, PROTOCOL_TESTOBJECT_END + " " + object + " 0");
        }
        System.exit(0);
    }

    /**
     * The ids of the test steps with test data of the test object, from the test database of the
     * module; none if it cannot be read.
     */
    private static List<Long> testSteps(File root, long module, long testObject) {
        List<Long> result = new ArrayList<Long>();
        File database = findDatabase(root, String.format("%08x", module), 12);
        if (database == null) {
            System.err.println("exp32: no test database of module " + module + " under " + root);
            return result;
        }
        String port = System.getenv().getOrDefault("TESSY_DERBYD_PORT", "1527");
        try (Connection connection = DriverManager.getConnection("jdbc:derby://localhost:" + port + "/"
                + database.getCanonicalPath());
                PreparedStatement statement = connection.prepareStatement(
                        "select distinct ts_id from testdata where to_id = ? and ts_id > 0 order by ts_id")) {
            statement.setLong(1, testObject);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(rows.getLong(1));
                }
            }
        } catch (Exception e) {
            System.err.println("exp32: cannot read the test database " + database + ": " + e.getMessage());
        }
        return result;
    }

    private static File findDatabase(File folder, String name, int depth) {
        File[] children = folder.listFiles(File::isDirectory);
        if (children == null || depth == 0) {
            return null;
        }
        for (File child : children) {
            File database = new File(child, ".database/DERBY");
            if (child.getName().equalsIgnoreCase(name) && database.isDirectory()) {
                return database;
            }
        }
        for (File child : children) {
            File database = findDatabase(child, name, depth - 1);
            if (database != null) {
                return database;
            }
        }
        return null;
    }

    private static void send(DatagramSocket socket, InetAddress host, int port, String telegram) throws Exception {
        byte[] data = telegram.getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(data, data.length, host, port));
        try {
            socket.receive(new DatagramPacket(new byte[1], 1));
        } catch (SocketTimeoutException e) {
            System.err.println("exp32: no acknowledgement for `" + telegram + "`");
        }
    }
}
