/*
 * Drives Cte32ProtocolServer end to end against the program named by the cte.server property. It
 * activates the server, waits for its published port and opens a document for a proxy test object.
 * It then runs tree queries, hears events from lines appended to the document file, saves and
 * stops. Latches and polling loops bridge the program's asynchronous answers.
 */
package com.obbebex.tessy.cte.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.cte.api.service.CteDocumentListener;
import com.obbebex.tessy.cte.api.service.CteEvent;
import com.obbebex.tessy.model.common.api.TestObject;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.junit.Test;

/**
 * The protocol server starts the classification tree program (its stand-in) for a test object,
 * queries the tree, hears the items created there, has the document saved and closes it.
 */
public class Cte32ProtocolServerTest {

    @Test
    public void cteProgramIsStartedQueriedHeardSavedAndClosed() throws Exception {
        // The server starts the program from this path under the install directory; the old link
        // is deleted first because creating a symbolic link over an existing file fails.
        File program = new File(System.getProperty("com.obbebex.library.installPath"), "bin/cte/server/cte-server.exe");
        program.getParentFile().mkdirs();
        Files.deleteIfExists(program.toPath());
        Files.createSymbolicLink(program.toPath(), new File(System.getProperty("cte.server")).getAbsoluteFile().toPath());
        File database = Files.createTempDirectory(new File("target").toPath(), "db").toFile();
        File document = new File(database, "is_value.cte");

        Cte32ProtocolServer server = new Cte32ProtocolServer();
        server.activate(null);
        // Polls up to 50 times, 100 ms apart, until the port preference is no longer "0".
        for (int i = 0; i < 50 && "0".equals(Preferences.userRoot().node("Obbebex/Tessy-31/CteProtocolServer").get("Port", "0")); i++) {
            Thread.sleep(100);
        }
        CountDownLatch opened = new CountDownLatch(1);
        Set<String> events = ConcurrentHashMap.newKeySet();
        server.addCteDocumentListener(new DocumentListener(opened));
        // Events are recorded as "type detail id" and kept in a concurrent set, since they are
        // added while the test thread reads it.
        server.addCteEventListener((CteEvent event) -> events.add(event.getType() + " " + event.getDetail() + " " + event.getId()));

        server.startCte(4711, testObject(database, "is_value"));
        assertTrue("document opened", opened.await(30, TimeUnit.SECONDS));
        assertTrue(server.isRunning());
        // Kind 1 queries tree items: root 0 has the single child 1, named after the test object.
        assertEquals(Arrays.asList(1), server.queryChildren((byte) 1, 0));
        assertEquals("is_value", server.queryName((byte) 1, 1));

        // Each appended line is an item: kind letter, id, parent id, a number and the name. So
        // tree item 4 hangs under 2, which hangs under 1, and test item 11 hangs under 10.
        Files.write(document.toPath(), Arrays.asList("T 2 1 2 mode", "T 3 2 3 fast", "T 4 2 3 slow", "C 10 0 3 fast case", "C 11 10 3 first step"),
                StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        List<String> expected = Arrays.asList("TREE_ITEM CREATED 2", "TREE_ITEM CREATED 4", "TEST_ITEM CREATED 10", "TEST_ITEM CREATED 11");
        // Waits at most 10 seconds for all four creation events.
        for (int i = 0; i < 100 && !events.containsAll(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(events.toString(), events.containsAll(expected));
        assertEquals(Arrays.asList(1, 2, 4), server.queryPath(4));
        assertEquals(Arrays.asList(10), server.queryChildren((byte) 2, 0));
        assertEquals(Arrays.asList(11), server.queryChildren((byte) 2, 10));
        // The number in test item 10's line, 3, comes back as its marks.
        assertEquals(Arrays.asList(3), server.queryMarks(10));
        assertEquals("fast case", server.queryName((byte) 2, 10));

        server.saveDocument();
        assertTrue(new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8).contains("C 10 0 3 fast case"));

        server.stopCte();
        assertFalse(server.isRunning());
        server.deactivate(null);
    }

    private static TestObject testObject(final File database, final String name) {
        // Only getDatabaseFolder and getName are answered; any other call returns null.
        return (TestObject) Proxy.newProxyInstance(TestObject.class.getClassLoader(), new Class<?>[] { TestObject.class }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getDatabaseFolder": return database;
            case "getName": return name;
            default: return null;
            }
        });
    }

    /**
     * Releases the latch when a document opens and ignores every other notification;
     * CteExtensionServiceTest uses it too.
     */
    static final class DocumentListener implements CteDocumentListener {
        private final CountDownLatch opened;

        DocumentListener(final CountDownLatch opened) {
            this.opened = opened;
        }

        @Override public void documentOpened() { opened.countDown(); }
        @Override public void documentClosed() { }
        @Override public void documentModified() { }
        @Override public void documentSaved() { }
        @Override public void treeItemChanged() { }
        @Override public void testItemChanged() { }
        @Override public void selectionChanged() { }
    }
}
