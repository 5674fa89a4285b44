/*
 * Runs CteExtensionService against the database daemon and the classification tree program linked
 * in before the tests. One test appends items and a selection to a test object's document, waits
 * for the selected step's provider to reach the consumer, and checks what commit writes into the
 * test cases. The other closes a tree at once, checks that no tree process is left, and reopens
 * it.
 */
package com.obbebex.tessy.cte.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.cte.api.service.CteExtensionService;
import com.obbebex.tessy.cte.api.service.CteServiceConsumer;
import com.obbebex.tessy.cte.api.service.ICte32ProtocolServer;
import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTestobjectChangedListener;
import com.obbebex.tessy.tdb.database.Daemon;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test cases made in the classification tree (the program's stand-in) for a test object reach its
 * test cases and test data when the CTE extension service commits the document; the item
 * selected there becomes the test data provider of the consumer (the test data view).
 */
public class CteExtensionServiceTest {

    @AfterClass
    public static void stopDaemon() throws Exception {
        // Stops the database daemon once, after all tests of the class.
        Daemon.stop();
    }

    @BeforeClass
    public static void linkProgram() throws Exception {
        // Links the program as Cte32ProtocolServerTest does and starts the database daemon once
        // for the class.
        File program = new File(System.getProperty("com.obbebex.library.installPath"), "bin/cte/server/cte-server.exe");
        program.getParentFile().mkdirs();
        Files.deleteIfExists(program.toPath());
        Files.createSymbolicLink(program.toPath(), new File(System.getProperty("cte.server")).getAbsoluteFile().toPath());
        Daemon.start();
    }

    @Test
    public void testCasesMadeInTheClassificationTreeReachTheTestData() throws Exception {
        Module module = TessyTestProject.module("cte", "add");
        // Copies the interface database files into the module's .database/.idb folder before the
        // test object is looked up.
        TessyTestProject.copyInterface("/idb/v1", new File(module.getDatabaseFolder(), ".database/.idb"), "module.midb.xml", "00000001.fidb.xml");
        TestObject testObject = module.getTestObject("add");
        Consumer consumer = new Consumer(TDBFactory.createTestObject(testObject));

        ICte32ProtocolServer server = Services.require(ICte32ProtocolServer.class);
        CountDownLatch opened = new CountDownLatch(1);
        server.addCteDocumentListener(new Cte32ProtocolServerTest.DocumentListener(opened));
        CteExtensionService service = Services.require(CteExtensionService.class);
        // With no document open yet, add opens one for this test object and replaces the
        // consumer's test object with the document's.
        service.add(consumer);
        assertTrue("document opened", opened.await(30, TimeUnit.SECONDS));
        assertEquals("add", server.queryName((byte) 1, 1));

        File document = new File(testObject.getDatabaseFolder(), "add.cte");
        // The document gets tree items 2 and 3, test case 10 with steps 11 and 12, and a selection
        // line S 2 11 of test item 11, whose provider the service passes on to each consumer.
        Files.write(document.toPath(), Arrays.asList("T 2 1 2 a", "T 3 2 3 one", "C 10 0 - first case", "C 11 10 3 step one",
                "C 12 10 3 step two", "S 2 11"), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        // Polls up to 100 times, 100 ms apart, for the provider.
        for (int i = 0; i < 100 && consumer.provider.get() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull("provider of the selected test step", consumer.provider.get());

        // A null test object lets commit save whichever document is open.
        service.commit(null);
        TestCase testCase = (TestCase) testObject.getTestCaseList().get(0);
        assertEquals("first case", testCase.getName());
        assertTrue(testCase.getTestItemType().contains(TestItemType.CTE));
        // Both steps of test case 10 become test steps of the first test case, in file order.
        assertEquals(2, testCase.getTestStepList().size());
        assertEquals("step two", testCase.getTestStepList().get(1).getName());
        assertNotNull(TDBFactory.createTestObject(testObject).getTestStep(testCase.getTestStepList().get(1)));
        // the renumbering made the steps anew: the next save sets the test data (and states) of these
        TestStep step = ((TestCase) testObject.getTestCaseList().get(0)).getTestStepList().get(1);
        // The consumer holds the document's test object, which answers the new step with the very
        // same TestStep.
        assertSame(step, consumer.getTestobject().getTestStep(step).getTestStep());

        // Removing the last consumer closes the document, which ends the program.
        service.remove(consumer);
        assertTrue(!server.isRunning());
    }

    /**
     * A tree closed before it answered ends (left running, it published its port over the next
     * tree's, which then got its queries and close); the consumer is handed the test object the
     * tree's document saves, which the providers of the items selected there edit.
     */
    @Test
    public void aTreeClosedAtOnceEndsAndTheConsumerShowsTheTestObjectTheTreeSaves() throws Exception {
        Module module = TessyTestProject.module("cte2", "add");
        TessyTestProject.copyInterface("/idb/v1", new File(module.getDatabaseFolder(), ".database/.idb"), "module.midb.xml", "00000001.fidb.xml");
        TestObject testObject = module.getTestObject("add");
        TDBTestobject own = TDBFactory.createTestObject(testObject);
        Consumer consumer = new Consumer(own);
        CteExtensionService service = Services.require(CteExtensionService.class);
        // Removing the consumer right after add closes the tree before it can answer.
        service.add(consumer);
        service.remove(consumer);
        // No living child process with CteServer in its command line may remain.
        assertFalse("tree program left running", ProcessHandle.current().descendants()
                .anyMatch(p -> p.isAlive() && p.info().commandLine().orElse("").contains("CteServer")));

        // The first add swapped in the document's test object; putting the own one back makes the
        // second add swap it again.
        consumer.setTestobject(own);
        CountDownLatch opened = new CountDownLatch(1);
        Services.require(ICte32ProtocolServer.class).addCteDocumentListener(new Cte32ProtocolServerTest.DocumentListener(opened));
        // The earlier remove cleared the document, so this add opens a new one.
        service.add(consumer);
        assertTrue("document opened", opened.await(30, TimeUnit.SECONDS));
        // A test case 10 and the selection S 2 10 of it make the service pass its provider on.
        Files.write(new File(testObject.getDatabaseFolder(), "add.cte").toPath(), Arrays.asList("C 10 0 1 case", "S 2 10"),
                StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        for (int i = 0; i < 100 && consumer.provider.get() == null; i++) {
            Thread.sleep(100);
        }
        // The consumer now holds a test object other than its own, the same one the selected
        // item's provider edits.
        assertTrue(consumer.getTestobject() != own);
        assertSame(consumer.getTestobject(), consumer.provider.get().getTDBTestObject());
        service.remove(consumer);
    }

    /** What the test data view is to the service: the test object shown and the provider to show. */
    private static final class Consumer implements CteServiceConsumer {
        private TDBTestobject testobject;
        /**
         * Atomic because the service sets the provider while the test thread polls it.
         */
        final AtomicReference<TDBTestdataProvider> provider = new AtomicReference<>();

        Consumer(TDBTestobject testobject) {
            this.testobject = testobject;
        }

        @Override public TDBTestobject getTestobject() { return testobject; }
        /**
         * Called by add with the test object of the open document.
         */
        @Override public void setTestobject(TDBTestobject tdb_testobject) { testobject = tdb_testobject; }
        @Override public void addTestobjectChangeListener(TDBTestobjectChangedListener listener) { }
        @Override public void removeTestobjectChangeListner(TDBTestobjectChangedListener listener) { }
        @Override public void testdataProviderChanged(TDBTestdataProvider tdbTestdataProvider) { provider.set(tdbTestdataProvider); }
    }
}
