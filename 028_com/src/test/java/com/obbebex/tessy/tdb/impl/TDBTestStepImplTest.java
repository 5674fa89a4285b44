/*
 * Tests test data merging for add(a, b) on a live daemon. A module's interface is copied in from
 * test resources, and one input is set in each of two steps before saving. The data is then read
 * back through a fresh TDBTestobject and merged. Stopping the daemon once after all tests releases
 * what the test started.
 */
package com.obbebex.tessy.tdb.impl;

import static org.junit.Assert.assertEquals;

import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.Daemon;

import java.io.File;
import java.util.EnumSet;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The test data of the test steps of a test object (add(a, b) returning int), as saved and read back.
 */
public class TDBTestStepImplTest {

    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    @Test
    public void mergingTheTestDataOfStepsNotYetLoadedKeepsTheValuesOfBoth() throws Exception {
        Daemon.start();
        Module module = TessyTestProject.module("merge", "add");
        // Copies the prepared interface files from the test resources into the module's
        // .database/.idb folder, so that add and its parameters can be found.
        TessyTestProject.copyInterface("/idb/v1", new File(module.getDatabaseFolder(), ".database/.idb"), "module.midb.xml", "00000001.fidb.xml");
        TestObject testObject = module.getTestObject("add");
        TestCase testCase = testObject.createTestCase("case", EnumSet.noneOf(TestItemType.class));
        TestStep first = testCase.createTestStep("1", EnumSet.noneOf(TestItemType.class));
        TestStep second = testCase.createTestStep("2", EnumSet.noneOf(TestItemType.class));
        TDBTestobject tdb = TDBFactory.createTestObject(testObject);
        TDBInterfaceObject a = tdb.find("a", IFPass.IN);
        TDBInterfaceObject b = tdb.find("b", IFPass.IN);
        // Each step holds one input: the first only a = 1, the second only b = 2.
        tdb.getTestStep(first).setValue(a, DataType.Input, TDBFactory.parseValue(a, "1", null));
        tdb.getTestStep(second).setValue(b, DataType.Input, TDBFactory.parseValue(b, "2", null));
        // Saving before the new object below means the steps are read back from storage, not from
        // memory.
        tdb.save(null);

        // A fresh object has loaded no steps yet, so both steps are loaded while being merged.
        tdb = TDBFactory.createTestObject(testObject);
        TDBTestStep step = tdb.getTestStep(first);
        // The second step's data is merged into the first's, and the result is stored back on the
        // first step.
        step.setTestData(step.getTestData().merge(tdb.getTestStep(second).getTestData()));

        // The interface objects are looked up again from the new object, so the values are read
        // through objects of the same load.
        a = tdb.find("a", IFPass.IN);
        b = tdb.find("b", IFPass.IN);
        assertEquals("1", step.getInputValue(a, step.getValue(a)));
        // After the merge the first step holds both inputs, a from itself and b from the second
        // step.
        assertEquals("2", step.getInputValue(b, step.getValue(b)));
    }
}
