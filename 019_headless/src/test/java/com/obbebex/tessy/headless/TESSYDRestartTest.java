/*
 * Starts the platform with the data daemon and no project, then runs TESSYD until it reports
 * ready. It then sends one UDP datagram, a restart command naming project beta, to the port stored
 * in the CommandServer preference node. TESSYD must end with EXIT_RESTART, beta must be the
 * selected project, and the flag to ignore command-line arguments must be set.
 */
package com.obbebex.tessy.headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.model.preferences.ApplicationPreferences;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.eclipse.equinox.app.IApplication;
import org.junit.Test;

public class TESSYDRestartTest {

    @Test
    public void restartWithAProjectEndsForARestartOnThatProject() throws Exception {
        Headless.startPlatform(true, null);
        Future<Object> result = Headless.startReady();

        // what a second program start with "restart --project beta" sends (023 Activator)
        byte[] data = "restart -project beta".getBytes();
        // The port is read only after TESSYD is ready. A missing entry would give 0.
        int port = Preferences.userRoot().node("Obbebex/Tessy-31/CommandServer").getInt("Port", 0);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("localhost"), port));
        }

        // get waits at most 30 seconds and throws TimeoutException if TESSYD has not returned by
        // then.
        assertEquals(IApplication.EXIT_RESTART, result.get(30, TimeUnit.SECONDS));
        // the restarted program opens that project and not the one of its command line
        assertEquals("beta", ApplicationPreferences.getSelectedProject());
        assertTrue(ApplicationPreferences.getIgnoreCommandLineArguments());
    }
}
