package com.obbebex.uce.gui;

import static org.junit.Assert.assertSame;

import com.obbebex.tessy.tdb.database.Daemon;
import com.obbebex.uce.tree.StubfunctionNode;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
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

    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    private static Component focusOwner() throws Exception {
        final Component[] owner = new Component[1];
        SwingUtilities.invokeAndWait(() -> owner[0] = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
        return owner[0];
    }

    @Test
    public void theStubHeadKeepsTheFocusTheUserGaveIt() throws Exception {
        Daemon.start();
        File pdb = folder.newFolder("tessy");
        Files.writeString(new File(pdb, "tessy.pdbx").toPath(), "<project name=\"test\"/>\n");
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + pdb + "/persist/tessy/tessydb;create=true");
                Statement s = c.createStatement()) {
            s.execute("CREATE TABLE BASE (BASE_ID BIGINT, NAME VARCHAR(1024), FOREIGN_ID BIGINT, STATE_1 BIGINT, \"INDEX\" INTEGER)");
            s.execute("CREATE TABLE DOCUMENT_PART (DOCUMENT_PART_ID BIGINT, BASE_ID BIGINT)");
            s.execute("CREATE TABLE TESTOBJECT (TESTOBJECT_ID BIGINT, BASE_ID BIGINT, MODULE_ID BIGINT, TESTOBJECT_TESTITEM_ID BIGINT)");
            s.execute("CREATE TABLE TESTITEM (TESTITEM_BASE_ID BIGINT, BASE_ID BIGINT, PARENT_TESTITEM_ID BIGINT, TESTITEM_TYPE INTEGER,"
                    + " TESTCASE_NUMBER INTEGER, REPEAT_COUNT INTEGER)");
            s.execute("INSERT INTO BASE VALUES (21, 'ctl', 0, 0, 0), (23, 'control', 0, 0, 0), (24, '', 0, 0, 0), (25, '', 0, 0, 0),"
                    + " (26, '', 0, 0, 0)");
            s.execute("INSERT INTO DOCUMENT_PART VALUES (21, 21)");
            s.execute("INSERT INTO TESTOBJECT VALUES (23, 23, 21, 24)");
            s.execute("INSERT INTO TESTITEM VALUES (25, 25, 24, 1, 1, NULL), (26, 26, 25, 1, NULL, 1)");
        }
        File idb = new File(pdb, "persist/tessy/project/00000013/00000015/.database/.idb");
        idb.mkdirs();
        Files.writeString(new File(idb, "module.midb.xml").toPath(), "<mod><funcs>\n<func nam=\"sensor\" id=\"4\" scp=\"8\"/>\n"
                + "<func nam=\"control\" id=\"5\" scp=\"2\"/>\n</funcs></mod>\n");
        Files.writeString(new File(idb, "00000004.fidb.xml").toPath(), "<func nam=\"sensor\" id=\"4\">\n<ret id=\"6\" tc=\"10\"/>\n</func>\n");
        Files.writeString(new File(idb, "00000005.fidb.xml").toPath(), "<func nam=\"control\" id=\"5\">\n<calls>\n<call id=\"4\" use=\"257\"/>\n"
                + "</calls>\n</func>\n");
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
            SwingUtilities.invokeAndWait(() -> UCEApplication.editor2.requestFocusInWindow());
            Thread.sleep(100);
        }
        assertSame(UCEApplication.editor2, focusOwner());
        Thread.sleep(1000);
        assertSame(UCEApplication.editor2, focusOwner());
        UCEFrame.THIS.dispose();
    }
}
