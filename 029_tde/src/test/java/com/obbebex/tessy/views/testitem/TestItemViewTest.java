package com.obbebex.tessy.views.testitem;

import static org.junit.Assert.assertEquals;

import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.database.Daemon;

import java.util.EnumSet;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Test Items view's tree over a test object: its test cases with their test steps, numbered as
 * the test data editor's columns are; what is selected there is the model's test item.
 */
public class TestItemViewTest {

    @BeforeClass
    public static void startDaemon() throws Exception {
        Daemon.start();
    }

    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    @Test
    public void showsTheTestCasesWithTheirStepsAndSelectsTheModelsTestItems() throws Exception {
        TestObject testObject = TessyTestProject.module("items", "add").getTestObject("add");
        TestCase first = testObject.createTestCase("small", EnumSet.noneOf(TestItemType.class));
        TestStep second = first.createTestStep("zero", EnumSet.noneOf(TestItemType.class));
        testObject.createTestCase("big", EnumSet.noneOf(TestItemType.class));
        // createViewer needs only a parent composite, so the tree is built in a bare shell without
        // the workbench.
        Shell shell = new Shell(Display.getDefault());
        try {
            TreeViewer viewer = TestItemView.createViewer(shell);
            viewer.setInput(testObject);
            viewer.expandAll();
            Tree tree = viewer.getTree();

            // Two test cases at the top, numbered 1 and 2 in the order they were made.
            assertEquals(2, tree.getItemCount());
            assertEquals("1 small", tree.getItem(0).getText());
            assertEquals("2 big", tree.getItem(1).getText());
            // a new test case comes with its first test step
            assertEquals(2, tree.getItem(0).getItemCount());
            // The step made here is the second one, numbered 1.2, after the first step that came
            // with the test case.
            assertEquals("1.2 zero", tree.getItem(0).getItem(1).getText());

            tree.setSelection(tree.getItem(0).getItem(1));
            // The selection equals the model's TestStep itself, not a wrapper around it.
            assertEquals(second, ((IStructuredSelection) viewer.getSelection()).getFirstElement());
        } finally {
            // Disposing the shell disposes the tree with it, also when an assertion fails.
            shell.dispose();
        }
    }
}
