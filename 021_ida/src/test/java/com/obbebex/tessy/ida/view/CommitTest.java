/*
 * Starts the test data daemon once for the class. The test creates test case 1 with step 1 for add
 * and saves 17 as the input of parameter a. It then replaces the analyzed interface with the new
 * one, compares, and assigns the Parameter section by position. While the module service reuses
 * the test data, a UDP socket, whose port is published in the TDBCP preference node, counts the
 * datagrams it receives. After commit and close, the test data is loaded again, and the value must
 * be 17 under b, with at least one datagram counted.
 */
package com.obbebex.tessy.ida.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.ida.view.CompareComposite.AssignMode;
import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.idb.api.IDBCmpDatabaseFactory;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.TessyModuleService;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.Daemon;
import com.obbebex.tessy.tdb.database.DataType;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Commit of an interface assignment: the test data of add(int a, int b) is carried over to
 * add(int b, int *a) after b was assigned to the old a by position; the copy tool reports one
 * progress datagram per test step.
 */
public class CommitTest {

    /**
     * The daemon runs for the whole class and is stopped in stopDaemon.
     */
    @BeforeClass
    public static void startDaemon() throws Exception {
        Daemon.start();
    }

    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    @Test
    public void testDataFollowsThePositionAssignment() throws Exception {
        // A module named commit, separate from the module AssignmentTest uses.
        Module module = TessyTestProject.module("commit", "add");
        TessyTestProject.copyInterface("/idb/v1", new File(module.getDatabaseFolder(), ".database/.idb"), "module.midb.xml", "00000001.fidb.xml");
        TestObject testObject = module.getTestObject("add");
        // EnumSet.noneOf gives an empty set of item types for the new test case and step.
        TestCase testCase = testObject.createTestCase("1", EnumSet.noneOf(TestItemType.class));
        TestStep step = testCase.createTestStep("1", EnumSet.noneOf(TestItemType.class));
        TDBTestobject tdb = TDBFactory.createTestObject(testObject);
        TDBTestStep tdbStep = tdb.getTestStep(step);
        // a is looked up as an IN parameter of the old interface, where it is a scalar.
        TDBInterfaceObject a = tdb.find("a", IFPass.IN);
        tdbStep.setValue(a, DataType.Input, TDBFactory.parseValue(a, "17", null));
        // The value is saved while the old interface is still in place. The check at the end reads
        // it through a newly created TDBTestobject, so only saved data can pass.
        tdb.save(null);

        // the module's source changed and was analyzed again
        TessyTestProject.copyInterface("/ida/new", new File(module.getWorkingFolder(), ".database/.idb"), "module.midb.xml", "00000001.fidb.xml");
        // The comparison must run after the new interface files are copied.
        IDBCmpDatabaseFactory.getInstance().openCompareDatabase(module).compare();

        // the compare view: assign by position, then commit
        IDBCmpDatabaseFactory.getInstance().openReuseDatabase(module, testObject);
        // The old and the new test object are the same, as in the compare view for a changed
        // interface.
        IDBCmpFunction function = IDBCmpDatabaseFactory.getInstance().assignTestobject(testObject, testObject);
        Shell shell = new Shell(Display.getDefault());
        CompareComposite composite = new CompareComposite(shell, null);
        composite.createModel(function);
        // Clearing first, then assigning by position, makes new b take old a, whatever createModel
        // had assigned.
        for (IDATreeItem section : ((IDATreeItem) composite.newTree.getInput()).getChildren()) {
            if ("Parameter".equals(section.toString())) {
                composite.deassign(section, false);
                composite.assign(section, AssignMode.POSITION, false);
            }
        }
        // Atomic, because the receiver thread increments it and the test thread reads it.
        AtomicInteger datagrams = new AtomicInteger();
        try (DatagramSocket socket = new DatagramSocket()) {
            // The socket is already bound, so getLocalPort is the real port. flush writes it to
            // the backing store before reuse starts.
            Preferences node = Preferences.userRoot().node("Obbebex/Tessy-31/TDBCP");
            node.put("Port", "" + socket.getLocalPort());
            node.flush();
            // receive blocks, so the loop ends only when closing the socket at the end of the try
            // block makes receive throw. Packets longer than 64 bytes are cut short but still
            // counted.
            Thread receiver = new Thread(() -> {
                try {
                    for (;;) {
                        socket.receive(new DatagramPacket(new byte[64], 64));
                        datagrams.incrementAndGet();
                    }
                } catch (Exception closed) {
                }
            });
            receiver.start();
            Services.require(TessyModuleService.class).reuse(testObject, function);
            // Gives datagrams 500 ms to arrive before the socket closes. Any that come later are
            // not counted.
            Thread.sleep(500);
        }
        // The assignment is committed before the compare database is closed and the shell
        // disposed.
        IDBCmpDatabaseFactory.getInstance().commitDatabase(module);
        IDBCmpDatabaseFactory.getInstance().close(module);
        shell.dispose();

        // A new TDBTestobject reads the test data as it stands after the commit.
        tdb = TDBFactory.createTestObject(testObject);
        tdbStep = tdb.getTestStep(step);
        TDBInterfaceObject b = tdb.find("b", IFPass.IN);
        // The 17 saved under the old a must now be the input of b, the parameter assigned to the
        // old a by position.
        assertEquals("17", tdbStep.getInputValue(b, tdbStep.getValue(b)));
        // The class comment expects one datagram per test step, and there is one step, so the test
        // requires at least one.
        assertTrue(datagrams.get() >= 1);
    }
}
