package com.obbebex.tessy.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.model.ModelPlatform;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;
import com.obbebex.tessy.tdb.database.Daemon;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.prefs.Preferences;

/**
 * Test helper: the platform's services (023's ModelPlatform) with the test data daemon, and TESSYD
 * run on them as the application container does. TESSYD runs once per process, as in the program
 * (its message receiver is one per process), so each test class gets a JVM of its own.
 */
final class Headless {

    private Headless() {
    }

    /**
     * Starts the platform, after a program run before (in a process of its own, as the project
     * service reads its projects once per process) has created the project and selected it for
     * this start, as a restart on it does.
     */
    static void startPlatform(boolean withDaemon, String project) throws Exception {
        File root = Files.createTempDirectory("headless").toFile();
        if (project != null) {
            List<String> command = new ArrayList<String>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath()));
            // These properties give the child the same preferences root, through which the project
            // selection comes back to this process.
            for (String property : new String[] { "java.util.prefs.userRoot", "derby.stream.error.file", "eclipselink.logging.level" }) {
                command.add("-D" + property + "=" + System.getProperty(property));
            }
            command.addAll(List.of("-cp", System.getProperty("java.class.path"), Headless.class.getName(), root.getPath(), project));
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The output is read before waitFor so that a full pipe cannot block the child. It
            // also serves as the failure message.
            String output = new String(process.getInputStream().readAllBytes());
            assertEquals(output, 0, process.waitFor());
            // sync makes this process see the selection that the child flushed.
            Preferences.userRoot().sync();
        }
        if (withDaemon) {
            Daemon.start();
        }
        ModelPlatform.start(root, "test");
    }

    /**
     * The program run before: creates the project through the model's project service, with what
     * the environment editor leaves in it, and selects it for the next start.
     */
    public static void main(String[] args) {
        try {
            File root = new File(args[0]);
            ModelPlatform.start(root, "test");
            ApplicationPreferences.setHeadlessMode(true);
            ModelPlatform.createProject(root, args[1], "[Environments]\nEnvironment1=GCC\n[GCC]\nCompiler Id=Integer:0:1\n");
            ApplicationPreferences.setSelectedProject(args[1]);
            // The flush must happen before exit, or the parent's sync cannot see the selection.
            Preferences.userRoot().flush();
            // An explicit exit, so that threads left by the platform cannot keep the child alive;
            // the parent expects exit code 0.
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    /** Starts TESSYD and waits until it tells it is ready. */
    static Future<Object> startReady() throws Exception {
        TESSYD application = new TESSYD();
        // start runs on a thread of its own, and the Future hands its result to the caller.
        Future<Object> result = Executors.newSingleThreadExecutor().submit(() -> application.start(null));
        // The wait is at most 300 × 100 ms = 30 s.
        for (int i = 0; i < 300 && !ApplicationPreferences.getApplicationReady(); i++) {
            Thread.sleep(100);
        }
        assertTrue("ready", ApplicationPreferences.getApplicationReady());
        return result;
    }
}
