package com.obbebex.uce.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.tdb.database.Daemon;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The usercode editor's document: the test object, its test cases and steps come from the module
 * files the program writes, their prologs and epilogs from the module's test database through DBD;
 * what is saved is loaded again by a new document.
 */
public class UsercodeDocumentStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    @Test
    public void prologAndEpilogSavedToTheTestDatabaseComeBackInANewDocument() throws Exception {
        Daemon.start();
        File pdb = folder.newFolder("tessy");
        Files.writeString(new File(pdb, "tessy.pdbx").toPath(), "<project name=\"test\"/>\n");
        File module = new File(pdb, "persist/tessy/project/00000013/00000015");
        new File(module, ".database/.tdb/00000017").mkdirs();
        Files.writeString(new File(module, "module.xml").toPath(), "<module name=\"ctl\" id=\"21\">\n<testobjects>\n"
                + "<testobject name=\"other\" id=\"22\"></testobject>\n<testobject name=\"control\" id=\"23\"></testobject>\n"
                + "</testobjects>\n</module>\n");
        Files.writeString(new File(module, ".database/.tdb/00000017/testobject.xml").toPath(),
                "<testobject name=\"control\" id=\"23\">\n<testitems>\n<testcase name=\"1\" id=\"25\" testcase_number=\"1\">\n"
                + "<teststep name=\"\" id=\"26\" repeat_count=\"1\"></teststep>\n<teststep name=\"1.1\" id=\"27\" repeat_count=\"1\"></teststep>\n"
                + "</testcase>\n</testitems>\n</testobject>\n");
        int prolog = PrologEpilogObject.getKey(PrologEpilogObject.SOURCE, PrologEpilogObject.PROLOG, PrologEpilogObject.USER);
        int epilog = PrologEpilogObject.getKey(PrologEpilogObject.SOURCE, PrologEpilogObject.EPILOG, PrologEpilogObject.USER);

        UsercodeDocument document = new UsercodeDocument("test", "ctl", "control", new File(pdb, "tessy.pdbx").getPath());
        TestObject testObject = document.getModule().getFirstTestObject();
        assertEquals(23, testObject.getId());
        ((TestStep) testObject.getTestSteps().get(1)).setCode(prolog, "level = 3;\r\nsensor = 5;\r\n");
        testObject.setCode(epilog, "check();");
        // save() runs this on a worker thread behind a modal dialog, which needs a display
        Method save = UsercodeDocument.class.getDeclaredMethod("saveImpl", Component.class);
        save.setAccessible(true);
        assertTrue((Boolean) save.invoke(document, (Component) null));

        TestObject again = new UsercodeDocument("test", "ctl", "control", pdb.getPath()).getModule().getFirstTestObject();
        TestStep step = (TestStep) again.getTestSteps().get(1);
        assertEquals("1.2 1.1", step.toString());
        assertEquals(27, step.getId());
        assertEquals("level = 3;\nsensor = 5;", step.getCode(prolog));
        assertEquals("check();", again.getCode(epilog));
        assertEquals("", ((TestStep) again.getTestSteps().get(0)).getCode(prolog));
    }
}
