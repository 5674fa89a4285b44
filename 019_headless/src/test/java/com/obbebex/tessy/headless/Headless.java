package com.obbebex.tessy.headless;

import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.model.ModelPlatform;
import com.obbebex.tessy.model.preferences.ApplicationPreferences;
import com.obbebex.tessy.tdb.database.Daemon;

import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Test helper: the platform's services (023's ModelPlatform) with the test data daemon, and TESSYD
 * run on them as the application container does. TESSYD runs once per process, as in the program
 * (its message receiver is one per process), so each test class gets a JVM of its own.
 */
final class Headless {

    private Headless() {
    }

    static void startPlatform(boolean withDaemon) throws Exception {
        if (withDaemon) {
            Daemon.start();
        }
        ModelPlatform.start(Files.createTempDirectory("headless").toFile(), "test");
    }

    /** Starts TESSYD and waits until it tells it is ready. */
    static Future<Object> startReady() throws Exception {
        TESSYD application = new TESSYD();
        Future<Object> result = Executors.newSingleThreadExecutor().submit(() -> application.start(null));
        for (int i = 0; i < 300 && !ApplicationPreferences.getApplicationReady(); i++) {
            Thread.sleep(100);
        }
        assertTrue("ready", ApplicationPreferences.getApplicationReady());
        return result;
    }
}
