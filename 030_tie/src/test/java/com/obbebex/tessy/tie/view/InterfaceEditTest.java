package com.obbebex.tessy.tie.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.tie.view.commands.CreateStubTester;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.model.TreeParent;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The interface editor's tree of a test object, add(a, b) with global g and a call of the external
 * function trace: the edits its operations make on that tree are kept by a save and are found in
 * the tree built after reopening.
 */
public class InterfaceEditTest {

    private static Module module;
    private static IDBFunction add;

    @BeforeClass
    public static void analyzedModule() throws Exception {
        module = TessyTestProject.module("tie", "add");
        TessyTestProject.copyInterface("/tie", new File(module.getDatabaseFolder(), ".database/.idb"), "module.midb.xml",
                "00000001.fidb.xml", "00000006.fidb.xml");
    }

    @Test
    public void passingAndStubAreSavedAndFoundAfterReopening() throws Exception {
        TreeParent root = open();
        TreeObject a = child(root, ViewModelBuilder.PARAMETER, "a");
        TreeObject g = child(root, ViewModelBuilder.GLOBAL_VARIABLES, "g");
        TreeObject trace = child(root, ViewModelBuilder.EXTERNAL_FUNCTIONS, "trace");
        assertFalse(stubEnabled(trace, "dontCreateStubTestobject"));
        assertTrue(stubEnabled(trace, "createStubTestobject"));

        // what SetPassingOperation, CreateStubsOperation (TIE.CreateStubTestobject) and the view's save do
        a.getIFObject().updatePassing(IFPass.IN);
        g.getIFObject().updatePassing(IFPass.OUT);
        add.setStubUsage(trace.getIDBFunction(), IFStubUsage.NORMAL_TOBJ);
        IDBDatabaseFactory.getInstance().commitDatabase(module, add.getName());
        IDBDatabaseFactory.getInstance().closeDatabase(module);

        root = open();
        assertEquals(IFPass.IN, child(root, ViewModelBuilder.PARAMETER, "a").getIFObject().getPassing());
        assertEquals(IFPass.OUT, child(root, ViewModelBuilder.GLOBAL_VARIABLES, "g").getIFObject().getPassing());
        trace = child(root, ViewModelBuilder.EXTERNAL_FUNCTIONS, "trace");
        assertEquals(IFStubUsage.NORMAL_TOBJ, add.getStubUsage(trace.getIDBFunction()));
        assertTrue(stubEnabled(trace, "dontCreateStubTestobject"));
        assertFalse(stubEnabled(trace, "createStubTestobject"));
        IDBDatabaseFactory.getInstance().closeDatabase(module);
    }

    private static TreeParent open() throws Exception {
        add = IDBDatabaseFactory.getInstance().openTestObject(module.getTestObject("add"));
        return ViewModelBuilder.getModel(IDBDatabaseFactory.getInstance().openDatabase(module), add, false, false);
    }

    private static boolean stubEnabled(TreeObject function, String property) {
        return new CreateStubTester().test(function, property, new Object[0], null);
    }

    private static TreeObject child(TreeParent root, String section, String name) {
        for (TreeObject parent : root.getChildren()) {
            if (section.equals(parent.toString())) {
                for (TreeObject child : parent.getChildren()) {
                    if (child.getIDBObject() != null && name.equals(child.getIDBObject().getName())) {
                        return child;
                    }
                }
            }
        }
        throw new AssertionError("no " + name + " in " + section);
    }
}
