/*
 * Writes an expected call trace straight through TestDatabase for a module whose stored interface
 * lacks the function it names. The test then edits that trace through a call trace provider made
 * without user code and checks the stored string. This shows the provider keeps an entry it cannot
 * resolve and writes the no-call marker as 0:0.
 */
package com.obbebex.tessy.tdb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBCalltraceProvider;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.database.Daemon;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.io.File;
import java.util.EnumSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The expected call trace of a test step, read from the test database and saved back.
 */
public class TDBCalltraceProviderTest {

    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    @Test
    public void storedCallsOfUnknownFunctionsAndTheNoCallMarkerAreSavedBack() throws Exception {
        Daemon.start();
        Module module = TessyTestProject.module("calltrace", "add");
        TessyTestProject.copyInterface("/idb/v1", new File(module.getDatabaseFolder(), ".database/.idb"), "module.midb.xml",
                "00000001.fidb.xml");
        TestStep step = ((TestCase) module.getTestObject("add").createTestCase("case", EnumSet.of(TestItemType.USER)))
                .getTestStepList().get(0);
        step.setTestDataState(TestDataState.CALLTRACE);
        // The accessor opens the module's test database; the cast exposes the raw trace string
        // methods.
        TDBDatabaseAccessor accessor = new TDBDatabaseAccessor(module, this);
        TestDatabase db = (TestDatabase) accessor.connect();
        // a call of a function the interface no longer has
        db.setExpectedCalltrace(step, "99:2");
        // Committed and disconnected before the provider runs, since the provider reads the
        // database on its own.
        db.commit();
        accessor.disconnect();

        // without a user code provider, as the document export makes it
        TDBCalltraceProvider provider = TDBFactory.createCalltraceProvider(step);
        // The no-call marker is offered among the functions a trace may name.
        assertTrue(provider.getTraceableFunctions().contains(provider.getNoCallExpected()));
        // Keeps the first stored entry, the unknown call, appends the marker, and writes the list
        // back with save().
        provider.setExpectedCalltrace(List.of(provider.getExpectedCalltrace().get(0), provider.getNoCallExpected()));
        provider.save();

        db = (TestDatabase) accessor.connect();
        // Entries are joined by commas, the kept call first.
        assertEquals("99:2,0:0", db.getExpectedCalltrace(step));
        accessor.disconnect();
    }
}
