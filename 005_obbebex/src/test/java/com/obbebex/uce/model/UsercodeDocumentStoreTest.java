package com.obbebex.uce.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.tdb.database.Daemon;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The usercode editor's document: the test object, its test cases and steps come from the project
 * database, the names and stub functions from the module's interface, the user code from the
 * module's test database through DBD; what is saved is loaded again by a new document, and the
 * project database gets the repeat counts and the states by which the desktop reads the code.
 */
public class UsercodeDocumentStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    /**
     * The project database of module "ctl" with the test object "control" and its steps, and the
     * module's interface with the stub function "sensor", in the project folder pdb.
     */
    public static void createProject(File pdb) throws Exception {
        Files.writeString(new File(pdb, "tessy.pdbx").toPath(), "<project name=\"test\"/>\n");
        try (Connection c = DriverManager.getConnection("jdbc:derby:" + pdb + "/persist/tessy/tessydb;create=true"); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE BASE (BASE_ID BIGINT, NAME VARCHAR(1024), FOREIGN_ID BIGINT, STATE_1 BIGINT, \"INDEX\" INTEGER)");
            s.execute("CREATE TABLE DOCUMENT_PART (DOCUMENT_PART_ID BIGINT, BASE_ID BIGINT)");
            s.execute("CREATE TABLE TESTOBJECT (TESTOBJECT_ID BIGINT, BASE_ID BIGINT, MODULE_ID BIGINT, TESTOBJECT_TESTITEM_ID BIGINT)");
            s.execute("CREATE TABLE TESTITEM (TESTITEM_BASE_ID BIGINT, BASE_ID BIGINT, PARENT_TESTITEM_ID BIGINT, TESTITEM_TYPE INTEGER,"
                    + " TESTCASE_NUMBER INTEGER, REPEAT_COUNT INTEGER)");
            s.execute("INSERT INTO BASE VALUES (21, 'ctl', 0, 1, 0), (22, 'other', 0, 0, 0), (23, 'control', 0, 0, 1), (24, '', 0, 0, 0),"
                    + " (25, '', 0, 0, 0), (26, '', 0, 0, 0), (27, '1.1', 40, 0, 1)");
            s.execute("INSERT INTO DOCUMENT_PART VALUES (21, 21)");
            s.execute("INSERT INTO TESTOBJECT VALUES (22, 22, 21, 0), (23, 23, 21, 24)");
            s.execute("INSERT INTO TESTITEM VALUES (25, 25, 24, 1, 1, NULL), (26, 26, 25, 1, NULL, 1), (27, 27, 25, 1, NULL, 1)");
        }
        File idb = new File(pdb, "persist/tessy/project/00000013/00000015/.database/.idb");
        idb.mkdirs();
        Files.writeString(new File(idb, "module.midb.xml").toPath(), "<mod><funcs>\n<func nam=\"sensor\" id=\"4\" scp=\"8\"/>\n"
                + "<func nam=\"control\" id=\"5\" scp=\"2\"/>\n</funcs><vars>\n<var scp=\"2\" id=\"2\" nam=\"level\" tc=\"10\"/>\n</vars></mod>\n");
        Files.writeString(new File(idb, "00000004.fidb.xml").toPath(), "<func nam=\"sensor\" id=\"4\">\n<ret id=\"6\" tc=\"10\"/>\n"
                + "<parms>\n<parm id=\"7\" nam=\"channel\" tc=\"10\"/>\n</parms>\n</func>\n");
        Files.writeString(new File(idb, "00000005.fidb.xml").toPath(), "<func nam=\"control\" id=\"5\">\n<calls>\n<call id=\"4\" use=\"257\"/>\n"
                + "</calls>\n</func>\n");
    }

    @Test
    public void userCodeSavedToTheProgramsStoresComesBackInANewDocument() throws Exception {
        Daemon.start();
        File pdb = folder.newFolder("tessy");
        createProject(pdb);
        String database = "jdbc:derby:" + pdb + "/persist/tessy/tessydb";
        int prolog = PrologEpilogObject.getKey(PrologEpilogObject.SOURCE, PrologEpilogObject.PROLOG, PrologEpilogObject.USER);

        UsercodeDocument document = new UsercodeDocument("test", "ctl", "control", new File(pdb, "tessy.pdbx").getPath());
        Module module = document.getModule();
        TestObject testObject = module.getFirstTestObject();
        assertEquals(23, testObject.getId());
        assertEquals("int sensor(int channel)", module.getStubfunction("sensor", null).getHead());
        assertTrue(document.getNameList().toString().contains("level"));
        assertEquals("sensor", UsercodeDocument.getTraceableFunction("4").getName());
        TestStep step = (TestStep) testObject.getTestSteps().get(1);
        assertEquals(40, step.getId());
        step.setCode(prolog, "level = 3;\r\n");
        step.setRepeatCount(4);
        step.addTraceFunctionReference(4, 2);
        testObject.setDeclarations("int calls;", false);
        module.getStubfunction("sensor", null).setBody("calls++;\nreturn 7;");
        // save() runs this on a worker thread behind a modal dialog, which needs a display
        Method save = UsercodeDocument.class.getDeclaredMethod("saveImpl", Component.class);
        save.setAccessible(true);
        assertTrue((Boolean) save.invoke(document, (Component) null));

        Module again = new UsercodeDocument("test", "ctl", "control", pdb.getPath()).getModule();
        step = (TestStep) again.getFirstTestObject().getTestSteps().get(1);
        assertEquals("1.2 1.1", step.toString());
        assertEquals(4, step.getRepeatCount());
        assertEquals("level = 3;", step.getCode(prolog));
        assertEquals("[sensor:2]", step.getCallTraceList().toString());
        assertEquals("int calls;\r\n", again.getFirstTestObject().getDeclarations(false, false));
        assertEquals("calls++;\nreturn 7;", again.getStubfunction("sensor", null).getBody());
        try (Connection c = DriverManager.getConnection(database); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT b.STATE_1, i.REPEAT_COUNT FROM BASE b, TESTITEM i WHERE b.BASE_ID = 21 AND i.TESTITEM_BASE_ID = 27")) {
            assertTrue(rs.next());
            assertEquals(1 | 1L << 32 | 1L << 31, rs.getLong(1)); // DECLARATIONS and STUBFUNCTIONS of the module
            assertEquals(4, rs.getInt(2));
        }
    }
}
