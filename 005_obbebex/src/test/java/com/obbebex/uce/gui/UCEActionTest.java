/*
 * Starts the database daemon, creates a project and opens the editor application on it. It selects
 * every stub function node on the event thread, then gives the stub head editor the focus. The
 * test checks that the editor still holds the focus a second later.
 */
package com.obbebex.uce.gui;

import static org.junit.Assert.assertSame;

import com.obbebex.tessy.tdb.database.Daemon;
import com.obbebex.uce.model.UsercodeDocumentStoreTest;
import com.obbebex.uce.tree.StubfunctionNode;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.util.Enumeration;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UCEActionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Stops the daemon even when the test fails before its end.
     */
    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    private static Component focusOwner() throws Exception {
        final Component[] owner = new Component[1];
        // The focus owner is read on the event thread; the one-element array carries it out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> owner[0] = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        return owner[0];
    }

    @Test
    public void theStubHeadKeepsTheFocusTheUserGaveIt() throws Exception {
        Daemon.start();
        File pdb = folder.newFolder("tessy");
        UsercodeDocumentStoreTest.createProject(pdb);
        UCEFrame.createDocument("test", "ctl", "control", new File(pdb, "tessy.pdbx").getPath(), -1, -1);
        new UCEApplication();

        SwingUtilities.invokeAndWait(() -> {
            for (Enumeration e = UCETree.THIS.getRoot().depthFirstEnumeration(); e.hasMoreElements();) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                if (n instanceof StubfunctionNode) UCETree.THIS.selectNode(n, true);
            }
        });
        // the user clicks into the stub function's head
        for (int i = 0; i < 50 && focusOwner() != UCEApplication.editor2; i++) {
            // Asks for the focus up to 50 times, 100 ms apart, until the head editor owns it.
            SwingUtilities.invokeAndWait(() -> UCEApplication.editor2.requestFocusInWindow());
            Thread.sleep(100);
        }
        assertSame(UCEApplication.editor2, focusOwner());
        // Waits a second so that any later work on the event thread has a chance to take the focus
        // away before the second check.
        Thread.sleep(1000);
        assertSame(UCEApplication.editor2, focusOwner());
        UCEFrame.THIS.dispose();
    }
}
