/*
 * Exercises a module's interface database through its factories, from files on disk to objects and
 * back. Each test makes its own module in the shared test project and copies XML interface files
 * from the test resources into the module's .database/.idb folder. It then opens the database,
 * checks what was read and closes the module again. The first test writes a change and reopens to
 * read it back, the second compares against a second interface in the working folder, and the
 * third looks up a define-based alias.
 */
package com.obbebex.tessy.idb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.idb.api.IDBCmpDatabaseFactory;
import com.obbebex.tessy.idb.api.compare.IDBCmpResult;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpDatabase;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IDBCmpState;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.Module;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The interface database of a module: read from its XML files, written back on commit, and
 * compared with the interface of a new analysis.
 */
public class IDBDatabaseTest {

    /**
     * The interface files of a module live in .database/.idb below the given folder, whether that
     * is the database folder or the working folder.
     */
    private static File idbFolder(File folder) {
        return new File(folder, ".database/.idb");
    }

    @Test
    public void interfaceIsReadFromItsFilesAndWrittenBackOnCommit() throws Exception {
        Module module = TessyTestProject.module("idb", "add");
        // Version v1 gives the module file with global g and one function file, expected to hold
        // add with parameters a and a second IN parameter returning INT32.
        TessyTestProject.copyInterface("/idb/v1", idbFolder(module.getDatabaseFolder()), "module.midb.xml", "00000001.fidb.xml");

        IDBDatabase idb = IDBDatabaseFactory.getInstance().openDatabase(module);
        assertEquals(IFType.INT32, idb.getGlobals().findName("g").getType());
        IDBFunction add = IDBDatabaseFactory.getInstance().openTestObject(module.getTestObject("add"));
        assertEquals("a", add.getParameter().get(0).getName());
        assertEquals(IFPass.IN, add.getParameter().get(1).getPassing());
        assertEquals(IFType.INT32, add.getReturn().getType());

        // The new global belongs to add and is typed from the C type name, so after reopening it
        // must read back as UINT8.
        IFObject h = idb.createGlobal(add, "h", "unsigned char");
        // Only committing writes the interface to disk, so the module file checked below must
        // already hold the new name when the database is closed.
        IDBDatabaseFactory.getInstance().commitDatabase(module, "add");
        IDBDatabaseFactory.getInstance().closeDatabase(module);
        assertTrue(Files.readString(new File(idbFolder(module.getDatabaseFolder()), "module.midb.xml").toPath()).contains("nam=\"h\""));

        // Reopening reads everything from the files again, so finding h and its id in add proves
        // the commit stored both the global and its use by the function.
        idb = IDBDatabaseFactory.getInstance().openDatabase(module);
        assertEquals(IFType.UINT8, idb.getGlobals().findName("h").getType());
        add = IDBDatabaseFactory.getInstance().openTestObject(module.getTestObject("add"));
        assertNotNull(add.getGlobals().findId(h.getId()));
        IDBDatabaseFactory.getInstance().closeDatabase(module);
    }

    @Test
    public void newAnalysisIsComparedWithTheCurrentInterface() throws Exception {
        Module module = TessyTestProject.module("cmp", "add");
        // The current interface (v1) goes to the database folder and the new analysis (v2, with
        // one more function file) to the working folder; the comparison works between the two.
        TessyTestProject.copyInterface("/idb/v1", idbFolder(module.getDatabaseFolder()), "module.midb.xml", "00000001.fidb.xml");
        TessyTestProject.copyInterface("/idb/v2", idbFolder(module.getWorkingFolder()), "module.midb.xml", "00000001.fidb.xml",
                "00000005.fidb.xml");

        IDBCmpDatabase cmp = IDBCmpDatabaseFactory.getInstance().openCompareDatabase(module);
        Set<IDBCmpResult> result = cmp.compare();
        // containsAll lets compare report further results without failing the test; the set's text
        // is the failure message.
        assertTrue(result.toString(), result.containsAll(List.of(IDBCmpResult.DIFFERENT, IDBCmpResult.KNOWNFUNCTIONS_ADDED,
                IDBCmpResult.KNOWNFUNCTIONS_DIFFERENT, IDBCmpResult.GLOBALS_EQUAL)));
        IDBCmpFunction add = (IDBCmpFunction) cmp.getKnownFunctions().findName("add");
        IDBCmpFunction sub = (IDBCmpFunction) cmp.getKnownFunctions().findName("sub");
        // sub exists only in the new analysis, so it is NEW and has no counterpart, while add is
        // paired by name with its old version and differs from it.
        assertEquals(IDBCmpState.NEW, sub.getCmpState());
        assertNull(sub.getAssigned());
        assertEquals("add", add.getAssigned().getName());
        assertEquals(IDBCmpState.OUT_OF_SYNC, add.getCmpState());
        IDBCmpDatabaseFactory.getInstance().close(module);
    }

    @Test
    public void aliasNamesAnElementOfATwoDimensionalArray() throws Exception {
        Module module = TessyTestProject.module("alias", "add");
        module.addFile("m.c");
        TessyTestProject.copyInterface("/idb/alias", idbFolder(module.getDatabaseFolder()), "module.midb.xml");
        File defines = new File(module.getWorkingFolder(), ".idbbuild/m.c.i.def");
        defines.getParentFile().mkdirs();
        // The alias comes from a define file for m.c in the working folder's .idbbuild area;
        // readAliasnames must run before any lookup.
        Files.writeString(defines.toPath(), "#define CELL m[1][2]\n");

        IDBDatabase idb = IDBDatabaseFactory.getInstance().openDatabase(module);
        idb.readAliasnames();
        IFArray m = (IFArray) idb.getGlobals().findName("m");
        // The indices 1 and 2 match the subscripts in m[1][2], and the id is the array's element
        // type, not the array itself.
        assertEquals("CELL", idb.getAliasName(m.getArrayType().getId(), new Integer[] {1, 2}));
        IDBDatabaseFactory.getInstance().closeDatabase(module);
    }
}
