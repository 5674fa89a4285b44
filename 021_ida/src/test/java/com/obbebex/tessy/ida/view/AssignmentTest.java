/*
 * Once per class, it places the old interface from /idb/v1 and the newly analyzed one from
 * /ida/new for one module, compares them and opens a Shell. Before each test, a new
 * CompareComposite is built for the test object assigned to itself, and all assignments in its
 * Parameter section are cleared. The tests assign by name, by position or item by item. They read
 * results back through helpers that find a section by its label and a child by its IDB object
 * name.
 */
package com.obbebex.tessy.ida.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.ida.view.CompareComposite.AssignMode;
import com.obbebex.tessy.ida.view.model.IDACmpTreeItem;
import com.obbebex.tessy.ida.view.model.IDAIFTreeItem;
import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.idb.api.IDBCmpDatabaseFactory;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestObject;

import java.io.File;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Assignment of a changed interface to the old one in the compare view: add(int a, int b) became
 * add(int b, int *a). Scalars take scalars; the new pointer parameter takes no old scalar.
 */
public class AssignmentTest {

    /**
     * Shared by all tests: set up once in analyzeChangedSource and released in close.
     */
    private static Module module;
    private static TestObject testObject;
    private static Shell shell;

    /**
     * Built anew before each test, so assignments made in one test do not carry over to the next.
     */
    private CompareComposite composite;

    @BeforeClass
    public static void analyzeChangedSource() throws Exception {
        module = TessyTestProject.module("ida", "add");
        // The old interface files go below the database folder and the new ones below the working
        // folder, both under .database/.idb.
        TessyTestProject.copyInterface("/idb/v1", new File(module.getDatabaseFolder(), ".database/.idb"), "module.midb.xml", "00000001.fidb.xml");
        TessyTestProject.copyInterface("/ida/new", new File(module.getWorkingFolder(), ".database/.idb"), "module.midb.xml", "00000001.fidb.xml");
        // The comparison runs once here, before any test opens a reuse database for the test
        // object.
        IDBCmpDatabaseFactory.getInstance().openCompareDatabase(module).compare();
        testObject = module.getTestObject("add");
        shell = new Shell(Display.getDefault());
    }

    @AfterClass
    public static void close() {
        // The compare database of the module is closed before the shell is disposed.
        IDBCmpDatabaseFactory.getInstance().close(module);
        shell.dispose();
    }

    /** What the compare view does for a test object whose interface changed: old and new are the same test object. */
    @Before
    public void openCompareView() throws Exception {
        // The reuse database must open for the test object before it is assigned to itself.
        IDBCmpFunction function = IDBCmpDatabaseFactory.getInstance().openReuseDatabase(module, testObject);
        assertNotNull(function);
        function = IDBCmpDatabaseFactory.getInstance().assignTestobject(testObject, testObject);
        composite = new CompareComposite(shell, null);
        composite.createModel(function);
        // Clears whatever createModel assigned in the new Parameter section, so each test starts
        // with no parameter assigned.
        composite.deassign(section(composite.newTree, "Parameter"), false);
    }

    @Test
    public void byNameTheScalarFindsItsNamesakeAndThePointerStaysUnassigned() {
        // By name, the new scalar b finds the old b. The new pointer a has an old namesake, but
        // that one is a scalar, so a stays unassigned.
        composite.assign(section(composite.newTree, "Parameter"), AssignMode.NAME, false);
        assertEquals("b", assignedName("b"));
        assertFalse(item("a").isAssigned());
    }

    @Test
    public void byPositionTheFirstParameterTakesTheOldFirstAndThePointerNoScalar() {
        // By position, the new first parameter b takes the old first parameter a. The new second
        // parameter, the pointer a, would meet the old scalar b and stays unassigned.
        composite.assign(section(composite.newTree, "Parameter"), AssignMode.POSITION, false);
        assertEquals("a", assignedName("b"));
        assertFalse(item("a").isAssigned());
    }

    @Test
    public void droppingAScalarOnThePointerIsRefused() {
        // oldA is the old scalar a from the old tree. It is dropped first on the new pointer a,
        // which must refuse it, and then on the new scalar b, which must take it.
        IDAIFTreeItem oldA = (IDAIFTreeItem) child(section(composite.oldTree, "Parameter"), "a");
        composite.assign(item("a"), oldA);
        assertFalse(item("a").isAssigned());
        composite.assign(item("b"), oldA);
        assertTrue(item("b").isAssigned());
        assertEquals("a", assignedName("b"));
    }

    /**
     * Looks the name up in the Parameter section of the new tree; fails with an AssertionError if
     * it is absent.
     */
    private IDACmpTreeItem item(String name) {
        return (IDACmpTreeItem) child(section(composite.newTree, "Parameter"), name);
    }

    /**
     * Answers null when the new parameter has no assignment.
     */
    private String assignedName(String name) {
        IDAIFTreeItem assigned = item(name).getAssignedItem();
        return assigned == null ? null : assigned.getIDBObject().getName();
    }

    /**
     * Sections are matched by their toString label. An absent one fails with an AssertionError
     * naming it.
     */
    private static IDATreeItem section(IDATreeViewer tree, String name) {
        for (IDATreeItem item : ((IDATreeItem) tree.getInput()).getChildren()) {
            if (name.equals(item.toString())) {
                return item;
            }
        }
        throw new AssertionError("no section " + name);
    }

    /**
     * Children without an IDB object are skipped; only IDB object names are compared.
     */
    private static IDATreeItem child(IDATreeItem parent, String name) {
        for (IDATreeItem item : parent.getChildren()) {
            if (item.getIDBObject() != null && name.equals(item.getIDBObject().getName())) {
                return item;
            }
        }
        throw new AssertionError("no " + name + " in " + parent);
    }
}
