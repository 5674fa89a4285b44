package com.obbebex.tessy.tde.view.testdata.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import com.obbebex.tessy.tdb.api.TDBValueGenerator;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.Daemon;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;
import com.obbebex.tessy.views.testitem.handler.InitializeValueVisitor;

import java.io.File;
import java.util.EnumSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test data entered for the test steps of a test object (add(a, b) returning int): kept by the
 * editor's undoable value operations, saved and read back, and filled by Initialize Test Data.
 */
public class TestDataEntryTest {

    private static TestObject testObject;

    /**
     * One daemon serves all tests; the module's interface comes from the /idb/v1 files copied into
     * its database folder.
     */
    @BeforeClass
    public static void startDaemon() throws Exception {
        Daemon.start();
        Module module = TessyTestProject.module("tde", "add");
        TessyTestProject.copyInterface("/idb/v1", new File(module.getDatabaseFolder(), ".database/.idb"), "module.midb.xml", "00000001.fidb.xml");
        testObject = module.getTestObject("add");
    }

    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    @Test
    public void valuesOfTwoTestStepsAreUndoneRedoneSavedAndReadBack() {
        // Each test makes its own test case, so the tests share the module but not their test
        // items.
        TestCase testCase = testObject.createTestCase("two steps", EnumSet.noneOf(TestItemType.class));
        TestStep first = testCase.createTestStep("1", EnumSet.noneOf(TestItemType.class));
        TestStep second = testCase.createTestStep("2", EnumSet.noneOf(TestItemType.class));
        TDBTestobject tdb = TDBFactory.createTestObject(testObject);
        TDBInterfaceObject a = tdb.find("a", IFPass.IN);
        TDBInterfaceObject result = tdb.getVariables(IFPass.OUT).get(0);

        enter(tdb.getTestStep(first), a, "1", result, "3");
        try {
            // what the editor parses a cell's text with before it writes the value
            TDBFactory.parseValue(a, "1x", null, null);
            fail("a value that is no int was taken");
        } catch (RuntimeException refused) {
            // the editor shows this message in its "Edit Test Data" error dialog
            assertTrue(refused.getMessage(), refused.getMessage().startsWith("Error in expression: 1x"));
        }
        // Only the input operation of the second step is kept, to be undone and redone.
        SetValueOperation operation = enter(tdb.getTestStep(second), a, "2", result, "4");
        operation.undo();
        // Undo restores what was there before the value was entered: no input value.
        assertNull(input(tdb.getTestStep(second), a));
        // Redo writes 2 again before the save, so 2 is what is read back.
        operation.execute();
        tdb.save(null);

        // A new test object from the factory, so the values below are those that were saved.
        tdb = TDBFactory.createTestObject(testObject);
        a = tdb.find("a", IFPass.IN);
        assertEquals("1", input(tdb.getTestStep(first), a));
        assertEquals("2", input(tdb.getTestStep(second), a));
        TDBTestStep step = tdb.getTestStep(second);
        result = tdb.getVariables(IFPass.OUT).get(0);
        // The expected value of the second step stays, as only its input operation was undone and
        // redone.
        assertEquals("4", step.getExpectedValue(result, step.getValue(result)));
    }

    @Test
    public void initializeTestDataFillsOnlyUndefinedValuesUnlessAskedToOverwrite() {
        TestCase testCase = testObject.createTestCase("initialized", EnumSet.noneOf(TestItemType.class));
        TestStep first = testCase.createTestStep("1", EnumSet.noneOf(TestItemType.class));
        TDBTestobject tdb = TDBFactory.createTestObject(testObject);
        TDBTestStep step = tdb.getTestStep(first);
        TDBInterfaceObject a = tdb.find("a", IFPass.IN);
        TDBInterfaceObject b = tdb.find("b", IFPass.IN);
        // a holds 1 before initializing, so it counts as defined.
        step.setValue(a, DataType.Input, TDBFactory.parseValue(a, "1", null));

        TDBValueGenerator seven = new TDBValueGenerator(null, "7", null, null, false, false);
        a.accept(new InitializeValueVisitor(seven, step, DataType.Input));
        b.accept(new InitializeValueVisitor(seven, step, DataType.Input));
        assertEquals("1", input(step, a));
        assertEquals("7", input(step, b));

        // Differs from the generator above only in its last argument, which makes it overwrite a's
        // 1.
        TDBValueGenerator overwrite = new TDBValueGenerator(null, "7", null, null, false, true);
        a.accept(new InitializeValueVisitor(overwrite, step, DataType.Input));
        assertEquals("7", input(step, a));
    }

    /** Enters an input and an expected value as the editor does: an undoable operation per value. */
    private static SetValueOperation enter(TDBTestStep step, TDBInterfaceObject input, String inputValue, TDBInterfaceObject output, String expected) {
        // The undo value is taken before each write and the redo value after it; swapping them
        // would undo to the new value.
        SetValueOperation expectedOperation = new SetValueOperation(step, output);
        expectedOperation.setUndoValue();
        // The expected value is entered first; its operation is not returned, so it is never
        // undone.
        step.setValue(output, DataType.Expected, TDBFactory.parseValue(output, expected, null));
        expectedOperation.setRedoValue();
        SetValueOperation operation = new SetValueOperation(step, input);
        operation.setUndoValue();
        step.setValue(input, DataType.Input, TDBFactory.parseValue(input, inputValue, null));
        operation.setRedoValue();
        return operation;
    }

    /**
     * Null when no input value is defined for the object in that test step.
     */
    private static String input(TDBTestStep step, TDBInterfaceObject object) {
        return step.getInputValue(object, step.getValue(object));
    }
}
