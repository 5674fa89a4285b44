/*
 * Each test activates a fresh service and deactivates it afterwards, registers handlers by command
 * name, and sends commands in three ways. The first goes through main, as the command-line client
 * does, the second as a UDP datagram to the port kept in user preferences, and the third through
 * execute in the same thread. Delivery through the first two is not immediate, so handler
 * arguments come back through blocking queues polled with a five-second limit; a timed-out poll
 * returns null and fails the equality.
 */
package com.obbebex.tessy.services.command.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.ite.model.command.api.CommandHandler;
import com.obbebex.tessy.services.command.api.TessyCommandHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The command server as the running program has it (DS activate), and the two clients that talk to
 * it: the command-line main and a second program start sending "restart" (023 Activator).
 */
public class TessyCommandServiceImplTest {

    private TessyCommandServiceImpl service;

    @Before
    public void activate() {
        service = new TessyCommandServiceImpl();
        // Activated before every test, so each test starts with a running server and no handlers
        // from an earlier test.
        service.activate();
    }

    @After
    public void deactivate() {
        service.deactivate();
    }

    @Test
    public void clientShutdownReachesTheShutdownHandler() throws Exception {
        BlockingQueue<Set<String>> received = new LinkedBlockingQueue<Set<String>>();
        // The cast gives the lambda its target interface; the restart test below casts to
        // CommandHandler instead.
        service.setCommandHandler("shutdown", (TessyCommandHandler) (parameters, flags) -> {
            received.add(flags);
            return Status.OK_STATUS;
        });

        // main is called with no arguments; the assertion below requires that this reaches the
        // shutdown handler with the single flag "force".
        TessyCommandServiceImpl.main(new String[0]);

        assertEquals(Collections.singleton("force"), received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void restartReachesACommandHandlerWithProjectAndFlag() throws Exception {
        BlockingQueue<Map<String, String>> parameters = new LinkedBlockingQueue<Map<String, String>>();
        BlockingQueue<Set<String>> flags = new LinkedBlockingQueue<Set<String>>();
        service.setCommandHandler("restart", (CommandHandler) (p, f) -> {
            parameters.add(p);
            flags.add(f);
            return Status.OK_STATUS;
        });

        // what a second program start with "restart --project Demo --force" sends
        byte[] data = "restart -project Demo --force".getBytes();
        // Defaults to 0 when no port is stored.
        int port = Preferences.userRoot().node("Obbebex/Tessy-31/CommandServer").getInt("Port", 0);
        // The socket only sends and is closed right away; no reply is read.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("localhost"), port));
        }

        assertEquals(Collections.singletonMap("project", "Demo"), parameters.poll(5, TimeUnit.SECONDS));
        assertEquals(Collections.singleton("force"), flags.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void failingHandlerGivesAnErrorAndRemovedHandlerNothing() {
        service.setCommandHandler("shutdown", (TessyCommandHandler) (parameters, flags) -> {
            throw new IllegalStateException("busy");
        });
        // An exception thrown by the handler becomes an ERROR status that carries the exception's
        // message.
        IStatus status = service.execute("shutdown");
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertEquals("busy", status.getMessage());

        service.removeCommandHandler("shutdown");
        // Once the handler is removed, executing the same command gives an OK status, not an
        // error.
        assertTrue(service.execute("shutdown").isOK());
    }
}
