/*
 * Starts the diagram server on a background thread and talks to it over a local socket. The test
 * waits for the server's port in the user preferences, then sends DIAGRAM requests with five
 * sample series. It checks the PNG written, that a name leading out of the folder writes nothing,
 * and that a malformed request is dropped without stopping the server.
 */
package com.obbebex.tessy.sdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagramGeneratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sends one request and returns the first answer byte, or -1 when the server closes the
     * connection without answering; the 30 s read timeout keeps a silent server from hanging the
     * test.
     */
    private static int request(int port, String text) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(30000);
            OutputStream out = s.getOutputStream();
            out.write(text.getBytes("US-ASCII"));
            out.flush();
            return s.getInputStream().read();
        }
    }

    @Test
    public void answersDiagramRequestWithPng() throws Exception {
        Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
        Preferences pref = Preferences.userRoot().node("Obbebex/Tessy/DiagramGenerator");
        // Resetting the stored port to 0 means a non-zero value can only come from this server
        // start.
        pref.putInt("ServerPort", 0);
        Thread server = new Thread(() -> DiagramGenerator.main(new String[] { "400", "200" }));
        // A daemon thread does not keep the JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
        int port = 0;
        // Polls every 50 ms, at most 200 times, so it waits about 10 s.
        for (int i = 0; i < 200 && port == 0; i++) {
            Thread.sleep(50);
            port = pref.getInt("ServerPort", 0);
        }
        assertTrue("server port published", port != 0);

        // Expected, Actual, Upper, Lower, OkNok, three samples each
        String samples = "1\n2\n3\n" + "1\n2.5\n3\n" + "1.2\n2.2\n3.2\n" + "0.8\n1.8\n2.8\n" + "1\n0\n1\n";
        File dir = tmp.getRoot();
        // Request lines are command, output folder, variable name, number, sample count, then the
        // samples; "bus:speed" with number 2 is expected as bus_speed_2.png, sized by the 400 and
        // 200 given to main.
        assertEquals('\n', request(port, "DIAGRAM\n" + dir + "\nbus:speed\n2\n3\n" + samples));
        BufferedImage png = ImageIO.read(new File(dir, "bus_speed_2.png"));
        assertEquals(400, png.getWidth());
        assertEquals(200, png.getHeight());

        // a variable name that leads out of the directory gets an answer but no file
        assertEquals('\n', request(port, "DIAGRAM\n" + dir + "\n../escaped\n0\n3\n" + samples));
        assertFalse(new File(dir.getParentFile(), "escaped.png").exists());

        // a request with a count that is no number is closed unanswered, and the next one is served
        assertEquals(-1, request(port, "DIAGRAM\n" + dir + "\nbus:speed\n3\nthree\n"));
        assertEquals('\n', request(port, "DIAGRAM\n" + dir + "\nbus:speed\n3\n3\n" + samples));
        assertTrue(new File(dir, "bus_speed_3.png").isFile());
    }
}
