/*
 * Starts a Derby network server on a free loopback port, once per JVM, then runs the class DBD as
 * a separate Java process against it. start() waits until DBD prints its ready line and its port
 * shows up in the user preferences. Derby stays up across stop() and start() pairs, so a test can
 * restart DBD alone. A shutdown hook ends both at JVM exit. The static fields are shared state,
 * guarded by the class lock of the two synchronized methods.
 */
package com.obbebex.tessy.tdb.database;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.prefs.Preferences;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Test helper: the test data daemon DBD (002_part) as its own process, on a Derby network server
 * of this machine; it publishes its port under the preferences root that TestDatabase reads.
 */
public final class Daemon {

    private static NetworkServerControl derby;
    private static int derbyPort;
    private static Process daemon;

    private Daemon() {
    }

    public static synchronized void start() throws Exception {
        if (derby == null) {
            // Binding port 0 lets the system pick a free port; the probe socket is closed before
            // Derby binds that port.
            try (ServerSocket probe = new ServerSocket(0)) {
                derbyPort = probe.getLocalPort();
            }
            System.setProperty("derby.system.home", Files.createTempDirectory("derby").toString());
            derby = new NetworkServerControl(InetAddress.getLoopbackAddress(), derbyPort);
            derby.start(null);
            // Pings up to 100 times, 100 ms apart, about ten seconds in all, then goes on whether
            // or not Derby answered.
            for (int i = 0; i < 100; i++) {
                try {
                    derby.ping();
                    break;
                } catch (Exception notYet) {
                    Thread.sleep(100);
                }
            }
            // Registered only with the first Derby start, so a single hook stops the current DBD
            // process and then Derby.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    stop();
                    derby.shutdown();
                } catch (Exception ignored) {
                }
            }));
        }
        // one daemon at a time: a call while it runs keeps it, as stop() ends only this one
        if (daemon != null) {
            return;
        }
        // The child runs this JVM's java binary with the same class path and preferences root,
        // syncing its preferences every second.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "-Djava.util.prefs.syncInterval=1",
                "-cp", System.getProperty("java.class.path"), "DBD");
        // DBD learns the Derby port from this environment variable.
        builder.environment().put("TESSY_DERBYD_PORT", Integer.toString(derbyPort));
        builder.environment().put("TI_FLAGS", "-process");
        builder.redirectErrorStream(true);
        daemon = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(daemon.getInputStream()));
        String line;
        // Skips output until the ready line; if the process ends first, line is null and the parse
        // below throws out of start().
        while ((line = out.readLine()) != null && !line.startsWith("DBD ready at port ")) {
        }
        // The port is the first blank-separated word after the prefix, so "DBD ready at port 1527
        // x" gives 1527.
        int port = Integer.parseInt(line.substring("DBD ready at port ".length()).split(" ")[0]);
        // The remaining output is read away on a daemon thread, so the child does not stall on a
        // full pipe and the thread does not keep the JVM alive.
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        // the daemon's preferences reach the disk at its next sync
        Preferences node = Preferences.userRoot().node("Obbebex/Tessy-31/DB");
        // Polls up to 100 times, 100 ms apart, calling sync so this JVM sees the value DBD stored;
        // the assertion below fails the caller if the port never matched.
        for (int i = 0; i < 100 && node.getInt("Port", 0) != port; i++) {
            Thread.sleep(100);
            node.sync();
        }
        assertEquals(port, node.getInt("Port", 0));
    }

    /**
     * Kills the DBD process and waits for its exit, so the next start() launches a fresh one while
     * Derby keeps running.
     */
    public static synchronized void stop() throws Exception {
        if (daemon != null) {
            daemon.destroy();
            daemon.waitFor();
            daemon = null;
        }
    }
}
