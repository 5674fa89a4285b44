/*
 * Builds modules that hold the test object add(a, b) with global g, using interface files copied
 * from the /impex resources. It fills test steps with input and expected values through the test
 * database API, exports them, and imports the file into a fresh module's add. Exporter handles
 * text, YAML and Excel files, while XMLExport drives the model library's XML handler directly.
 * Importer reads the files back. Each result is checked by reading every step's values as "a b g |
 * add() g" strings. The database daemon runs for the whole class, and a module counter gives every
 * module built a new name.
 */
package com.obbebex.tessy.impex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obbebex.ite.remoting.webapp.servlet.progress.DefaultServletProgress;
import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.impex.api.ImportTestCase;
import com.obbebex.tessy.impex.modellothek.ModellothekExportHandler;
import com.obbebex.tessy.impex.yaml.YAMLExportAdapter;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.Daemon;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A test object's test cases and steps exported by file extension (Excel, text, YAML) and imported
 * into the same function of another module, as the services' export and import jobs run them.
 */
public class ImpExTest {

    /**
     * Counter behind the module names impex1, impex2 and so on; it is static so names stay unique
     * across all tests of the class.
     */
    private static int modules;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startDaemon() throws Exception {
        Daemon.start();
    }

    @AfterClass
    public static void stopDaemon() throws Exception {
        Daemon.stop();
    }

    /** The test object add(a, b) with the global g, in a module of its own. */
    private static TestObject add() throws Exception {
        // The pre-increment makes the first module impex1; the interface files copied into its
        // .database/.idb folder are what let find() locate a, b, g and add() later.
        Module module = TessyTestProject.module("impex" + ++modules, "add");
        TessyTestProject.copyInterface("/impex", new File(module.getDatabaseFolder(), ".database/.idb"), "module.midb.xml",
                "00000001.fidb.xml");
        return module.getTestObject("add");
    }

    /** add with one test case of two test steps: 1 + 2 = 3 and 5 + 6 = 11, g 7 stays 7. */
    private static TestObject addWithTestData() throws Exception {
        TestObject testObject = add();
        // A new test case already holds one test step, which is taken as the first; a second step
        // is created beside it.
        TestCase testCase = testObject.createTestCase("", EnumSet.of(TestItemType.USER));
        List<TestStep> steps = List.of(testCase.getTestStepList().get(0), testCase.createTestStep("", EnumSet.of(TestItemType.USER)));
        // The test database object must be connected before writing and is disconnected in finally
        // even if a write fails; save(null) stores the steps before that.
        TDBTestobject tdb = TDBFactory.createTestObject(testObject);
        tdb.connect();
        try {
            // Row i holds a, b and the expected add() of step i; g is set to 7 both as input and
            // as expected value in both steps.
            String[][] values = { { "1", "2", "3" }, { "5", "6", "11" } };
            for (int i = 0; i < 2; i++) {
                TDBTestStep step = tdb.setTestStep(steps.get(i));
                input(tdb, step, "a", values[i][0]);
                input(tdb, step, "b", values[i][1]);
                input(tdb, step, "g", "7");
                expected(tdb, step, "add()", values[i][2]);
                expected(tdb, step, "g", "7");
            }
            tdb.save(null);
        } finally {
            tdb.disconnect();
        }
        return testObject;
    }

    /**
     * Looks the variable up among the inputs and stores a plain input value for the current step.
     */
    private static void input(TDBTestobject tdb, TDBTestStep step, String name, String value) {
        TDBInterfaceObject object = tdb.find(name, IFPass.IN);
        step.setValue(object, DataType.Input, TDBFactory.createInputValue(object, value));
    }

    /**
     * Looks the variable up among the outputs and stores a value that is compared for equality.
     */
    private static void expected(TDBTestobject tdb, TDBTestStep step, String name, String value) {
        TDBInterfaceObject object = tdb.find(name, IFPass.OUT);
        step.setValue(object, DataType.Expected, TDBFactory.createExpectedValue(object, TDBEvaluationMode.Equal, value));
    }

    /** The values of every test step, as "a b g | add() g" lines. */
    private static List<String> values(TestObject testObject) {
        // setTestStep switches the object to each step in turn so that find() returns that step's
        // values; the cast is needed because the list holds TestItems.
        List<String> result = new ArrayList<String>();
        TDBTestobject tdb = TDBFactory.createTestObject(testObject);
        tdb.connect();
        try {
            for (TestItem<?> item : testObject.getTestCaseList()) {
                for (TestStep step : ((TestCase) item).getTestStepList()) {
                    tdb.setTestStep(step);
                    result.add(value(tdb, "a", IFPass.IN) + " " + value(tdb, "b", IFPass.IN) + " " + value(tdb, "g", IFPass.IN)
                            + " | " + value(tdb, "add()", IFPass.OUT) + " " + value(tdb, "g", IFPass.OUT));
                }
            }
        } finally {
            tdb.disconnect();
        }
        return result;
    }

    /**
     * A variable with no value yields null, which the concatenation in values shows as "null".
     */
    private static String value(TDBTestobject tdb, String name, IFPass passing) {
        TDBInterfaceObject object = tdb.find(name, passing);
        return object.getValue() == null ? null : object.getValue().getValue(object.getDataType());
    }

    /** Exports add's test data into a file of the given name, imports it into another add. */
    private TestObject roundTrip(String fileName, File template) throws Exception {
        TestObject source = addWithTestData();
        File file = new File(folder.getRoot(), fileName);
        DefaultServletProgress progress = new DefaultServletProgress();

        // Exporter runs the whole export when constructed and reports failure through the progress
        // object, so the check is for a null exception.
        new Exporter(source, template, file.getAbsolutePath(), false, progress);

        assertEquals(null, progress.getException());
        assertTrue(file.getPath(), file.isFile());
        // The target is a new module's add, so any steps it holds afterwards can only come from
        // the file.
        TestObject target = add();
        progress = new DefaultServletProgress();
        // Importer reports failures through the progress object as well.
        new Importer(true, false, false, false).doImport(target, file, progress);
        assertEquals(null, progress.getException());
        // The source must still hold both of its steps after the export.
        assertEquals(List.of("1 2 7 | 3 7", "5 6 7 | 11 7"), values(source));
        return target;
    }

    /** Imports the given text, written into a file of the given name, into another add. */
    private TestObject imported(String fileName, String text) throws Exception {
        File file = new File(folder.getRoot(), fileName);
        Files.writeString(file.toPath(), text);
        TestObject target = add();
        DefaultServletProgress progress = new DefaultServletProgress();
        new Importer(true, false, false, false).doImport(target, file, progress);
        assertEquals(null, progress.getException());
        return target;
    }

    /** The model library's XML export, which no file extension selects, run as the exporter runs the others. */
    private static final class XMLExport extends ImpExBase {

        /**
         * Locks the test object for the whole export, initialises the provider with it, builds the
         * handler before connecting, and releases the connection and then the lock in finally
         * blocks.
         */
        XMLExport(TestObject testObject, File template, File file) {
            testObject.lock();
            try {
                init(testObject);
                ModellothekExportHandler handler = new ModellothekExportHandler(this, template.getAbsolutePath());
                connect();
                try {
                    handler.exportData(file.getAbsolutePath());
                } finally {
                    disconnect();
                }
            } finally {
                testObject.unlock();
            }
        }

        @Override
        public void abort(String message) {
            // An abort fails the test at once with the handler's message.
            throw new AssertionError(message);
        }

        /**
         * Nothing to do in an export run here.
         */
        @Override
        public void saveTestCase(ImportTestCase testcase) {
        }

        @Override
        public void updatePassdirection() {
        }
    }

    @Test
    public void xmlTestCaseWithoutRequirementsGetsNoneOfThePreviousOnes() throws Exception {
        // The first test case gets the requirements "R1, R2" and a second case gets an empty
        // specification; the file must hold two Id elements under the first case and no
        // Requirements element under the second.
        TestObject testObject = addWithTestData();
        ((TestCase) testObject.getTestCaseList().get(0)).setSpecification("R1, R2");
        testObject.createTestCase("", EnumSet.of(TestItemType.USER)).setSpecification("");
        File template = new File(folder.getRoot(), "template.xml");
        // A template with a single Testcase element is what the handler fills; the assertions
        // expect one Testcase element per test case.
        Files.writeString(template.toPath(), "<Testcases><Testcase/></Testcases>");
        File file = new File(folder.getRoot(), "add.xml");

        new XMLExport(testObject, template, file);

        NodeList testCases = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("Testcase");
        assertEquals(2, testCases.getLength());
        assertEquals(2, ((Element) testCases.item(0)).getElementsByTagName("Id").getLength());
        assertEquals(0, ((Element) testCases.item(1)).getElementsByTagName("Requirements").getLength());
    }

    @Test
    public void xmlTestCasesWithNoSpecificationOrDescriptionAreExported() throws Exception {
        File template = new File(folder.getRoot(), "template.xml");
        Files.writeString(template.toPath(), "<Testcases><Testcase/></Testcases>");
        File file = new File(folder.getRoot(), "add.xml");

        new XMLExport(addWithTestData(), template, file);

        // A single test case with neither specification nor description must still be written as
        // one Testcase element.
        assertEquals(1, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("Testcase").getLength());
    }

    @Test
    public void textFileCarriesTheTestStepsValues() throws Exception {
        // Text and YAML exports take no template, so null is passed.
        TestObject target = roundTrip("add.csv", null);

        assertEquals(List.of("1 2 7 | 3 7", "5 6 7 | 11 7"), values(target));
    }

    @Test
    public void excelWorkbookCarriesTheTestStepsValues() throws Exception {
        // the template the export dialog takes from the system folder
        File template = new File(ImpExTest.class.getResource("/sys/templates/ts_excel_template.xlsx").toURI());

        // The workbook export is the only one here given a template.
        TestObject target = roundTrip("add.xlsx", template);

        assertEquals(List.of("1 2 7 | 3 7", "5 6 7 | 11 7"), values(target));
    }

    @Test
    public void yamlFileCarriesTheTestStepsValues() throws Exception {
        TestObject target = roundTrip("add.yml", null);

        assertEquals(List.of("1 2 7 | 3 7", "5 6 7 | 11 7"), values(target));
    }

    @Test
    public void failedSaveWithoutProgressIsReportedToTheProvider() throws Exception {
        TestObject testObject = addWithTestData();
        // The folder "missing" is never created, so saving the file fails.
        File file = new File(folder.getRoot(), "missing/add.yml");
        // With no progress object, the failure must reach the provider's abort; it is collected
        // here instead of thrown.
        List<String> aborts = new ArrayList<String>();
        ImpExBase provider = new ImpExBase() {
            @Override
            public void abort(String message) {
                aborts.add(message);
            }

            @Override
            public void saveTestCase(ImportTestCase testcase) {
            }

            @Override
            public void updatePassdirection() {
            }
        };
        // Same lock, init and connect order as XMLExport, but driving the YAML adapter through the
        // generic handler.
        testObject.lock();
        try {
            provider.init(testObject);
            provider.connect();
            try {
                new ExportHandler(provider, new YAMLExportAdapter(), null).exportData(file.getAbsolutePath());
            } finally {
                provider.disconnect();
            }
        } finally {
            testObject.unlock();
        }

        assertEquals(List.of("Failed to save the export file"), aborts);
    }

    @Test
    public void yamlValuesWrittenAsNumbersAreImported() throws Exception {
        // Four YAML documents separated by ---; the Values rows name the variables, mark each as i
        // or o, and give one step tc1.1 whose values are unquoted numbers.
        TestObject target = imported("add.yml", "Tessy: {Version: '3.1', File Type: Import/Export}\n---\nGeneral: {}\n---\n"
                + "Properties:\n- [1, 0, '', first, '', '', '']\n---\n"
                + "Values:\n- [a, b, g, add(), g]\n- [i, i, i, o, o]\n- [tc1.1, 1, 2, 7, 3, 7]\n");

        assertEquals(List.of("1 2 7 | 3 7"), values(target));
    }

    @Test
    public void passingDirectionsInCapitalsAreImported() throws Exception {
        TestObject target = imported("add.csv", ",a,b,g,add(),g\n,I,I,I,O,O\ntc1.1,1,2,7,3,7\n");

        assertEquals(List.of("1 2 7 | 3 7"), values(target));
    }

    @Test
    public void fileNamingNoVariableOfTheTestObjectIsRefused() throws Exception {
        File file = new File(folder.getRoot(), "unknown.csv");
        // x is no variable of add, so the import must fail with this message and create no test
        // case.
        Files.writeString(file.toPath(), ",x\n,i\ntc1.1,1\n");
        TestObject target = add();
        DefaultServletProgress progress = new DefaultServletProgress();

        new Importer(true, false, false, false).doImport(target, file, progress);

        assertNotNull(progress.getException());
        assertEquals("No variables found to import", progress.getException().getMessage());
        assertTrue(target.getTestCaseList().isEmpty());
    }
}
