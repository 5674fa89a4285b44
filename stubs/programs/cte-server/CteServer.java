/*
 * Stand-in for the Windows classification tree program cte-server.exe, which the program starts as
 * `cte-server.exe -hwnd=<window> -pid=<pid> [-new="<name>"] "<file.cte>"` (017_cte
 * Cte32ProtocolServer). It has no window: it keeps the classification tree and its test items
 * in the .cte file, as text, and answers the program's requests over the same protocol:
 *  - it serves TCP on a free port, published as Java preference Obbebex/Tessy-31/CTE/Port;
 *    requests are byte headers plus text up to LF, each gets one reply line (close gets none):
 *    2,type,1..10 id = query path/children/marks/name/description/specification/comment/type,
 *    2,11 = query selection; 4,type,4|5|6 id CR value = set state/variable, 4,type,32 = refresh;
 *    3,17 = save (writes the file), 3,16 = close (ends the program);
 *  - it sends UDP datagrams to the port the program publishes as Obbebex/Tessy-31/CteProtocolServer/Port:
 *    3,op = document opened(1)/modified(2); 4,kind,detail,id = tree item (1) or test item (2)
 *    created(1)/changed(2)/removed(3); 1 = selection changed.
 * The tree is edited in the file itself (with any editor): the stand-in reads the file again when
 * it changes and reports what was created, changed or removed, as the real program reports the
 * edits made in its window. File lines ('#' starts a comment):
 *    T <id> <parent id or 0> <kind> <name>         a tree item (kind 1 composition, 2 classification, 3 class)
 *    C <id> <parent id or 0> <class ids,...|-> <name>   a test item: parent 0 is a test case, else a test step of it
 *    S <kind> <id>,...                             the selection (kind 1 tree items, 2 test items)
 * It ends when the program that started it (-pid) ends.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

public class CteServer {

    /** One tree item or test item of the document. */
    static final class Item {
        final char kind;
        final int id;
        int parent;
        String type;
        String name;

        Item(char kind, int id, int parent, String type, String name) {
            this.kind = kind;
            this.id = id;
            this.parent = parent;
            this.type = type;
            this.name = name;
        }

        String line() {
            return kind + " " + id + " " + parent + " " + type + " " + name;
        }
    }

    private final File file;
    private Map<Integer, Item> tree = new LinkedHashMap<>();
    private Map<Integer, Item> tests = new LinkedHashMap<>();
    private String selection = "";
    private long fileTime;
    private int udpPort;

    CteServer(File file) {
        this.file = file;
    }

    public static void main(String[] args) throws Exception {
        String name = null;
        String path = null;
        long pid = 0;
        for (String arg : args) {
            if (arg.startsWith("-new=")) {
                name = arg.substring(5).replace("\"", "");
            } else if (arg.startsWith("-pid=")) {
                pid = Long.parseLong(arg.substring(5));
            } else if (!arg.startsWith("-")) {
                path = arg.replace("\"", "");
            }
        }
        if (path == null) {
            System.err.println("usage: cte-server.exe -hwnd=N -pid=N [-new=NAME] FILE");
            System.exit(2);
        }
        CteServer server = new CteServer(new File(path));
        if (!server.file.exists()) {
            server.tree.put(1, new Item('T', 1, 0, "1", name != null ? name : "Classification Tree"));
            server.save();
        }
        server.load();
        server.run(pid);
    }

    void run(long pid) throws Exception {
        ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Preferences cte = Preferences.userRoot().node("Obbebex/Tessy-31/CTE");
        cte.putInt("Port", listener.getLocalPort());
        cte.flush();

        Preferences server = Preferences.userRoot().node("Obbebex/Tessy-31/CteProtocolServer");
        for (int i = 0; i < 300 && udpPort == 0; i++) {
            server.sync();
            udpPort = server.getInt("Port", 0);
            if (udpPort == 0) {
                Thread.sleep(100);
            }
        }

        Thread watcher = new Thread(() -> watch(pid), "watcher");
        watcher.setDaemon(true);
        watcher.start();

        notify(new byte[] { 3, 1 });

        while (true) {
            try (Socket socket = listener.accept()) {
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                System.err.println("cte-server: " + e.getMessage());
            }
        }
    }

    /** Answers requests until the connection ends; a close request ends the program. */
    void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\n') {
                request.write(c);
                continue;
            }
            byte[] bytes = request.toByteArray();
            request.reset();
            if (bytes.length >= 2 && bytes[0] == 3 && bytes[1] == 16) {
                System.exit(0);
            }
            String reply;
            synchronized (this) {
                reply = answer(bytes);
            }
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    String answer(byte[] request) throws IOException {
        if (request[0] == 2 && request.length >= 2 && request[1] == 11) {
            return selection;
        }
        if (request[0] == 3 && request.length >= 2 && request[1] == 17) {
            save();
            return "";
        }
        if (request.length < 3) {
            return "";
        }
        String text = new String(request, 3, request.length - 3, StandardCharsets.UTF_8);
        if (request[0] != 2) {
            // Item states, variable marks and refreshes show in the real program's window only.
            return "";
        }
        int id = text.isEmpty() ? 0 : Integer.parseInt(text.trim());
        Map<Integer, Item> items = request[1] == 2 ? tests : tree;
        Item item = items.get(id);
        switch (request[2]) {
        case 1: {
            List<String> path = new ArrayList<>();
            for (Item i = item; i != null; i = tree.get(i.parent)) {
                path.add(0, Integer.toString(i.id));
            }
            return String.join(".", path);
        }
        case 2: {
            List<String> children = new ArrayList<>();
            for (Item i : items.values()) {
                if (i.parent == id) {
                    children.add(Integer.toString(i.id));
                }
            }
            return String.join(",", children);
        }
        case 3:
            return item == null || item.type.equals("-") ? "" : item.type;
        case 4:
            return item == null ? "" : item.name.replace("\n", "\\n");
        case 10:
            return item == null || request[1] == 2 ? "0" : item.type;
        default:
            // Descriptions, specifications and comments are not kept.
            return "";
        }
    }

    synchronized void load() throws IOException {
        Map<Integer, Item> newTree = new LinkedHashMap<>();
        Map<Integer, Item> newTests = new LinkedHashMap<>();
        String newSelection = "";
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 5);
            if (f.length >= 3 && f[0].equals("S")) {
                newSelection = f[1] + "," + f[2];
            } else if (f.length >= 4 && (f[0].equals("T") || f[0].equals("C"))) {
                Item item = new Item(f[0].charAt(0), Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3], f.length > 4 ? f[4] : "");
                (item.kind == 'T' ? newTree : newTests).put(item.id, item);
            }
        }
        fileTime = file.lastModified();
        if (udpPort != 0) {
            boolean changed = report((byte) 1, tree, newTree) | report((byte) 2, tests, newTests);
            if (changed) {
                notify(new byte[] { 3, 2 });
            }
        }
        tree = newTree;
        tests = newTests;
        if (udpPort != 0 && !newSelection.equals(selection)) {
            selection = newSelection;
            notify(new byte[] { 1 });
        }
        selection = newSelection;
    }

    /** Sends item events for the differences between the old and the new items of one kind. */
    private boolean report(byte kind, Map<Integer, Item> old, Map<Integer, Item> now) {
        boolean changed = false;
        for (Item i : now.values()) {
            Item before = old.get(i.id);
            if (before == null || !before.line().equals(i.line())) {
                notifyItem(kind, before == null ? 1 : 2, i.id);
                changed = true;
            }
        }
        for (Item i : old.values()) {
            if (!now.containsKey(i.id)) {
                notifyItem(kind, 3, i.id);
                changed = true;
            }
        }
        return changed;
    }

    synchronized void save() throws IOException {
        if (file.exists() && file.lastModified() != fileTime) {
            load(); // an edit the watcher has not read yet is kept
        }
        List<String> lines = new ArrayList<>();
        lines.add("# classification tree (cte-server stand-in): T id parent kind name / C id parent marks name / S kind ids");
        for (Item i : tree.values()) {
            lines.add(i.line());
        }
        for (Item i : tests.values()) {
            lines.add(i.line());
        }
        if (!selection.isEmpty()) {
            String[] s = selection.split(",", 2);
            lines.add("S " + s[0] + " " + (s.length > 1 ? s[1] : ""));
        }
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        fileTime = file.lastModified();
    }

    /** Reads the file again when it changed; ends the program with the one that started it. */
    private void watch(long pid) {
        while (true) {
            try {
                Thread.sleep(300);
                if (pid != 0 && !ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
                    System.exit(0);
                }
                if (file.lastModified() != fileTime) {
                    load();
                }
            } catch (Exception e) {
                System.err.println("cte-server: " + e.getMessage());
            }
        }
    }

    private void notifyItem(byte kind, int detail, int id) {
        byte[] number = Integer.toString(id).getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[3 + number.length];
        data[0] = 4;
        data[1] = kind;
        data[2] = (byte) detail;
        System.arraycopy(number, 0, data, 3, number.length);
        notify(data);
    }

    private void notify(byte[] data) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), udpPort));
        } catch (IOException e) {
            System.err.println("cte-server: " + e.getMessage());
        }
    }
}
