/*
 * Stand-in for the Windows program tdbcp.exe, the test data copier that 022 IDBCmpFunctionImpl.callTDBCP
 * runs when the interface of a test object is reused (commit in the interface data assignment,
 * automatic reuse after an analysis):
 *   tdbcp.exe "<root>" <project id> <module id> <new test object id> <old test object id>
 *   tdbcp.exe "<root>" <project id> <module id> <new test object id> <old project id> <old module id> <old test object id>
 * <root> is the project's data root; a module's folders below it are named by the module id in
 * 8-digit hex (023 XMLHelper.hexString). Before the call the caller writes typeid_table.dat
 * ("<old id> <new id> 0" per assigned interface object) into the new module's working folder.
 * The stand-in exports the old test object's rows through the test data daemon DBD (port in
 * preferences Obbebex/Tessy-31/DB), rewrites the interface object id of every input, expected and
 * actual value line ("<kind> <value id> <object id> ..."; lines of unassigned objects are
 * dropped), and imports them as the new test object's rows. For every test step it sends one UDP
 * datagram to the loopback port the caller publishes in preferences Obbebex/Tessy-31/TDBCP (Port),
 * which the caller counts as progress. It asks the caller nothing on its standard output.
 * Exit 0 on success, 1 on failure (message on standard error).
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

public class Tdbcp {

    /** Columns of a TESTDATA row (DBD): to_id, ts_id, then the blobs; 2..4 hold value lines. */
    private static final int FIRST_VALUE_COLUMN = 2, LAST_VALUE_COLUMN = 4;

    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            System.err.println("tdbcp: " + e.getMessage());
            System.exit(1);
        }
    }

    static void run(String[] args) throws Exception {
        // Runtime.exec splits the command at blanks and keeps the quotes: the root is all leading
        // tokens but the numbers
        int trailing = 0;
        while (trailing < args.length && args[args.length - 1 - trailing].matches("\\d+")) {
            trailing++;
        }
        int numbers = trailing >= 6 ? 6 : 4;
        if (args.length < numbers + 1) {
            throw new IllegalArgumentException("usage: tdbcp \"<root>\" <project> <module> <new test object> [<project> <module>] <old test object>");
        }
        String root = String.join(" ", Arrays.copyOfRange(args, 0, args.length - numbers)).replace("\"", "");
        long[] n = Arrays.stream(args, args.length - numbers, args.length).mapToLong(Long::parseLong).toArray();
        long newModule = n[1], newTestObject = n[2];
        long oldModule = numbers == 6 ? n[4] : newModule, oldTestObject = n[numbers - 1];

        File working = moduleFolder(new File(root), newModule, "typeid_table.dat");
        Map<String, String> ids = idTable(new File(working, "typeid_table.dat"));
        File newDatabase = new File(moduleFolder(new File(root), newModule, ".database/DERBY"), ".database/DERBY");
        File oldDatabase = new File(moduleFolder(new File(root), oldModule, ".database/DERBY"), ".database/DERBY");

        File exported = File.createTempFile("tdbcp", ".csv");
        File imported = File.createTempFile("tdbcp", ".csv");
        // the daemon's export refuses to overwrite a file
        exported.delete();
        try {
            try (Daemon old = new Daemon(oldDatabase)) {
                old.request("EXPORT_DATA", Long.toString(oldTestObject), exported.getAbsolutePath());
            }
            List<String> rows = new ArrayList<>();
            for (String row : Files.readAllLines(exported.toPath(), StandardCharsets.UTF_8)) {
                if (!row.isBlank()) {
                    rows.add(mapRow(row, newTestObject, ids));
                }
            }
            Files.write(imported.toPath(), rows, StandardCharsets.UTF_8);
            try (Daemon target = new Daemon(newDatabase)) {
                target.request("DELETE_TESTOBJECT", Long.toString(newTestObject));
                target.request("IMPORT_DATA", imported.getAbsolutePath());
                target.request("COMMIT");
            }
            progress(rows.size());
        } finally {
            exported.delete();
            imported.delete();
        }
    }

    /** The folder named by the module id (8 hex digits) below root that holds the given entry. */
    static File moduleFolder(File root, long module, String entry) throws IOException {
        String name = String.format("%08x", module);
        try (var paths = Files.walk(root.toPath())) {
            return paths.map(p -> p.toFile())
                    .filter(f -> f.isDirectory() && f.getName().equalsIgnoreCase(name) && new File(f, entry).exists())
                    .findFirst().orElseThrow(() -> new IOException("no folder of module " + name + " with " + entry + " below " + root));
        }
    }

    /** "old new ..." per line. */
    static Map<String, String> idTable(File file) throws IOException {
        Map<String, String> ids = new HashMap<>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 2) {
                    ids.put(f[0], f[1]);
                }
            }
        }
        return ids;
    }

    /** One exported row (to_id,ts_id,"hex",...): new test object id, value lines with new object ids. */
    static String mapRow(String row, long testObject, Map<String, String> ids) {
        String[] columns = row.split(",", -1);
        columns[0] = Long.toString(testObject);
        for (int i = FIRST_VALUE_COLUMN; i <= LAST_VALUE_COLUMN && i < columns.length; i++) {
            String column = columns[i];
            if (column.length() < 2) {
                continue;
            }
            // "<length>\n<n> <n>\n" (byte counts of what follows) heads the value lines
            String[] data = new String(HexFormat.of().parseHex(column.substring(1, column.length() - 1)), StandardCharsets.UTF_8).split("\n", 3);
            StringBuilder mapped = new StringBuilder();
            for (String line : data.length < 3 ? new String[0] : data[2].split("\n")) {
                String[] f = line.split(" ", 4);
                if (f.length >= 3 && ids.containsKey(f[2])) {
                    f[2] = ids.get(f[2]);
                    mapped.append(String.join(" ", f)).append('\n');
                }
            }
            int length = mapped.toString().getBytes(StandardCharsets.UTF_8).length;
            String counts = length + " " + length + "\n";
            mapped.insert(0, counts.length() + length + "\n" + counts);
            columns[i] = "\"" + HexFormat.of().formatHex(mapped.toString().getBytes(StandardCharsets.UTF_8)) + "\"";
        }
        return String.join(",", columns);
    }

    /** One datagram per test step to the caller's progress port, when it published one. */
    static void progress(int steps) throws IOException {
        int port = Preferences.userRoot().node("Obbebex/Tessy-31/TDBCP").getInt("Port", 0);
        if (port == 0) {
            return;
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < steps; i++) {
                byte[] data = Integer.toString(i + 1).getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
            }
        }
    }

    /** A connection to the test data daemon for one database folder, as 028 TestDatabase makes it. */
    static class Daemon implements AutoCloseable {
        private final Socket socket;
        private final BufferedReader in;
        private final OutputStream out;

        Daemon(File database) throws IOException {
            int port = Preferences.userRoot().node("Obbebex/Tessy-31/DB").getInt("Port", 0);
            if (port == 0) {
                throw new IOException("the test data daemon published no port");
            }
            socket = new Socket(InetAddress.getLoopbackAddress(), port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
            request("CONNECT", database.getAbsolutePath());
        }

        String request(String... lines) throws IOException {
            out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String answer = in.readLine();
            if (answer == null) {
                throw new IOException("the test data daemon closed the connection at " + lines[0]);
            }
            return answer;
        }

        @Override
        public void close() throws IOException {
            try {
                out.write("DISCONNECT\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                in.readLine();
            } finally {
                socket.close();
            }
        }
    }
}
