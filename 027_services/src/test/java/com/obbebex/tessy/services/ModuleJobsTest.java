/*
 * Runs the module jobs against a live platform in a temporary root: the test data daemon, an empty
 * template test database at sys/DERBY and one project with a GCC environment. Each test makes its
 * own document and module through module() or analyzed() and then drives the module service, the
 * TMB exporter and importer, the test step generator or SupportFile. The tests share the project
 * and the root folder, so each one uses a module name of its own. That name also names the source
 * file <name>.c directly under the root.
 */
package com.obbebex.tessy.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbebex.library.tar.TAR;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.model.ModelPlatform;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.common.SupportFile;
import com.obbebex.tessy.services.exporter.TMBExporter;
import com.obbebex.tessy.services.importer.TMBImporter;
import com.obbebex.tessy.services.testdata.TestStepGenerator;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.Daemon;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module jobs of 027 as the program runs them, on the platform's services (023's ModelPlatform),
 * the test data daemon and the idbmake stand-in: analysis of C source into the interface database,
 * backup to a .tmb file and its import, and the support file.
 */
public class ModuleJobsTest {

    /**
     * Set once by openProject(); every source file, archive and unpacked folder is placed below
     * it.
     */
    private static File root;
    /**
     * The single open project in which every test makes its documents.
     */
    private static Project project;

    @BeforeClass
    public static void openProject() throws Exception {
        root = Files.createTempDirectory("services").toFile();
        Daemon.start();
        ModelPlatform.start(root, "test");
        // the installation's empty test database that every new module starts from, made by DBD
        TestDatabase template = new TestDatabase(new File(root, "sys/DERBY").getAbsolutePath());
        template.connect();
        template.disconnect();

        // what the environment editor leaves in a project: one environment with a preprocessor
        project = ModelPlatform.openProject(ModelPlatform.createProject(root, "alpha", "[Environments]\nEnvironment1=GCC\n[GCC]\n"
                + "Compiler Id=Integer:0:1\nType Table File=String:0:none\nPreprocessor Call=String:0:cpp -P\n"));
    }

    /** A module of the C source, analyzed. */
    private static Module analyzed(String name) throws Exception {
        // One global, one function with two int parameters that uses the global, and one static
        // function with none.
        Module module = module(name, "int counter;\n"
                + "int add(int a, int b) { counter++; return a + b; }\n"
                + "static void reset(void) { counter = 0; }\n");
        // The analysis must succeed, so every test that starts from this module starts from an
        // analyzed state.
        assertTrue(Services.require(TessyModuleService.class).analyze((IProgressMonitor) null, module, false, false));
        return module;
    }

    /** A module of its document with the source file <name>.c holding the text. */
    private static Module module(String name, String text) throws Exception {
        File source = new File(root, name + ".c");
        Files.writeString(source.toPath(), text);
        Module module = project.createDocument(name).createModule(name);
        module.setEnvironment(Services.require(TessyEnvironmentService.class).getEnvironment("GCC"));
        // Empty command line options, so only the environment decides how the source is handled.
        module.setCommandLineOptions("");
        module.addFile(source.getAbsolutePath());
        return module;
    }

    private static List<String> names(Module module) {
        List<String> names = new ArrayList<String>();
        // Names come in the order getTestObjects() gives them, which the assertions compare
        // against.
        for (TestObject i : module.getTestObjects()) {
            names.add(i.getName());
        }
        return names;
    }

    @Test
    public void analyzedModuleHasTheFunctionsOfItsSourceWithTheirInterface() throws Exception {
        Module module = analyzed("analyzed");

        assertTrue(module.getModuleState().contains(ModuleState.ANALYZED));
        // The static function becomes a test object too, listed after add.
        assertEquals(List.of("add", "reset"), names(module));
        IDBFunction add = IDBDatabaseFactory.getInstance().openTestObject(module.getTestObject("add"));
        assertEquals(IFType.INT32, add.getReturn().getType());
        assertEquals(2, add.getParameter().size());
        // The global that add increments shows up as its first global.
        assertEquals("counter", add.getGlobals().get(0).getName());
    }

    @Test
    public void sourceTheCPreprocessorRejectsFailsTheAnalysisWithItsErrorOnTheMessageServer() throws Exception {
        Module module = module("broken", "#include \"missing.h\"\nint f(int a) { return a; }\n");
        // The message server's port is read from this preferences node.
        Preferences server = Preferences.userRoot().node("Obbebex/Tessy-31/MessageServer");
        // Port 0 lets the system pick a free UDP port on loopback, which the program's messages
        // are sent to once the port is stored.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            server.putInt("Port", socket.getLocalPort());
            server.flush();

            assertFalse(Services.require(TessyModuleService.class).analyze((IProgressMonitor) null, module, false, false));

            // the program's own traces come here too: the idbmake error is one of the messages
            socket.setSoTimeout(10000);
            String message;
            do {
                DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                socket.receive(packet);
                message = new String(packet.getData(), 0, packet.getLength());
            } while (!message.startsWith(new File(root, "broken.c") + ":1:"));
            assertTrue(message, message.matches("(?s).*:1:\\d+: error: missing.h: .*"));
        } finally {
            // The port is removed even on failure, so later tests do not send to the closed
            // socket.
            server.remove("Port");
        }
    }

    @Test
    public void analyzingUnchangedSourceAgainKeepsTheTestResults() throws Exception {
        Module module = analyzed("unchanged");
        // Marks add as executed, so the test can see whether the second analysis resets it.
        module.getTestObject("add").setTestExecutionState(TestExecutionState.TEST_EXECUTED);

        // as expanding the module in the tree does at the next start
        assertTrue(Services.require(TessyModuleService.class).analyze((IProgressMonitor) null, module, false, false));

        // The execution state of add must survive analysis of a source that has not changed.
        assertTrue(module.getTestObject("add").getTestExceutionState().contains(TestExecutionState.TEST_EXECUTED));
    }

    @Test
    public void analyzingChangedSourceAgainComparesTheInterfaces() throws Exception {
        Module module = analyzed("changed");
        File source = new File(root, "changed.c");
        // Adds the function sub to the end of the source, which changes the module's interface.
        Files.writeString(source.toPath(), Files.readString(source.toPath()) + "int sub(int a, int b) { return a - b; }\n");

        assertTrue(Services.require(TessyModuleService.class).analyze((IProgressMonitor) null, module, false, false));

        assertTrue(module.getModuleState().contains(ModuleState.INTERFACE_CHANGED));
        assertTrue(module.getTestObject("sub").getTestObjectState().contains(TestObjectState.ADDED));
    }

    @Test
    public void exportedModuleIsImportedWithItsTestObjects() throws Exception {
        Module module = analyzed("exported");
        File tmb = new File(root, "exported.tmb");

        TMBExporter.doExport(module, tmb.getAbsolutePath(), null);
        // The archive is imported into a new document, so the original module stays untouched.
        Module imported = TMBImporter.doImport(project.createDocument("imported"), tmb.getAbsolutePath(), null);

        assertNotNull(imported);
        assertEquals(List.of("add", "reset"), names(imported));
        // The interface comes back too: add still has its two parameters.
        assertEquals(2, IDBDatabaseFactory.getInstance().openTestObject(imported.getTestObject("add")).getParameter().size());
    }

    @Test
    public void exportOfALockedModuleEndsInAnError() throws Exception {
        Module module = analyzed("locked");
        module.lock();

        // The export runs as a scheduled job, and join() waits for it to finish before its result
        // is read.
        Job job = new TMBExporter.ExportJob(module, new File(root, "locked.tmb").getAbsolutePath());
        job.schedule();
        job.join();

        assertEquals(IStatus.ERROR, job.getResult().getSeverity());
    }

    @Test
    public void importOfAnArchiveWithACutOffTestObjectFileFailsAndLeavesNoModule() throws Exception {
        File tmb = new File(root, "cutoff.tmb");
        TMBExporter.doExport(analyzed("cutoff"), tmb.getAbsolutePath(), null);
        File folder = new File(root, "cutoff-tmb");
        // The archive is unpacked, the first testobject.xml found loses its closing tag, and the
        // folder is packed back into the same file.
        new TAR(tmb, true).restore(folder);
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            Path file = files.filter(f -> f.endsWith("testobject.xml")).findFirst().get();
            Files.writeString(file, Files.readString(file).replace("</testobject>", ""));
        }
        new TAR(tmb, true).save(folder);
        Document document = project.createDocument("cutoff");

        try {
            TMBImporter.doImport(document, tmb.getAbsolutePath(), null);
            // fail() throws an AssertionError, which the catch below does not take, so a
            // successful import fails the test.
            fail();
        } catch (RuntimeException expected) {
        }
        // The failed import must leave the document without children.
        assertTrue(document.getChilds().isEmpty());
    }

    @Test
    public void generatingFromAnExistingStepKeepsItsOtherInputInEveryStep() throws Exception {
        TestObject testObject = analyzed("generated").getTestObject("add");
        TestCase testCase = testObject.createTestCase("1", EnumSet.of(TestItemType.USER));
        TestStep step = testCase.createTestStep("1", EnumSet.of(TestItemType.USER));
        TDBTestobject tdb = TDBFactory.createTestObject(testObject);
        TDBInterfaceObject a = tdb.find("a", IFPass.IN);
        TDBInterfaceObject b = tdb.find("b", IFPass.IN);
        TDBTestStep tdbStep = tdb.getTestStep(step);
        // Input a gets the range [1:3] and input b the single value 5.
        tdbStep.setValue(a, DataType.Input, TDBFactory.createInputValue(a, "[1:3]"));
        tdbStep.setValue(b, DataType.Input, TDBFactory.createInputValue(b, "5"));

        TestStepGenerator generator = new TestStepGenerator(testCase);
        // The range of three values gives three steps, 1, 2 and 3, each also holding b's 5.
        assertEquals(3, generator.calculateTestSteps(tdbStep));
        generator.generateTestSteps(new NullProgressMonitor());

        List<String> values = new ArrayList<String>();
        for (TestStep i : testCase.getTestStepList()) {
            TDBTestStep generated = tdb.getTestStep(i);
            // Each generated step is read back from the test database as "<a> <b>".
            values.add(generated.getInputValue(a, generated.getValue(a)) + " " + generated.getInputValue(b, generated.getValue(b)));
        }
        assertEquals(List.of("1 5", "2 5", "3 5"), values);
    }

    @Test
    public void supportFileHoldsTheModuleDatabaseAndTheProjectConfiguration() throws Exception {
        Module module = analyzed("supported");
        File info = new File(root, "info.txt");
        Files.writeString(info.toPath(), "what happened");
        File archive = new File(root, "support.tgz");

        // The one info file fills all three text slots; the option IDB_FOLDER adds the interface
        // database folder to the archive.
        new SupportFile(module, info, info, info, EnumSet.of(SupportFile.Options.IDB_FOLDER)).save(archive);

        List<String> entries = new ArrayList<String>();
        // The .tgz archive is read through gzip first and then as tar.
        try (TarArchiveInputStream in = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(archive)))) {
            for (TarArchiveEntry entry; (entry = in.getNextTarEntry()) != null;) {
                entries.add(entry.getName());
            }
        }
        for (String expected : new String[] { "support_info.txt", "root/tessy/persist/module.xml",
                "root/tessy/persist/.database/.idb/module.midb.xml", "root/tessy/work/.idbbuild/modcontrol.makefile",
                "root/config/configuration.xml", "root/config/.active/configuration.xml", "license/customer-id.dat" }) {
            assertTrue(expected + " in " + entries, entries.contains(expected));
        }
    }

    @Test
    public void supportFileUnpackedInTheSupportFolderIsImportedIntoTheSupportDocument() throws Exception {
        File info = new File(root, "info.txt");
        Files.writeString(info.toPath(), "what happened");
        File archive = new File(root, "restored.tgz");
        // No options, so the archive is made without the IDB_FOLDER entries.
        new SupportFile(analyzed("restored"), info, info, info, null).save(archive);
        // the folder the start property TESSY_SUPPORT_FILE names, with the support file unpacked in support.tgz
        File folder = new File(root, "support");
        // The archive is unpacked into a folder named support.tgz inside the support folder.
        new TAR(archive, true).restore(new File(folder, "support.tgz"));

        new SupportFile(folder).importModule();

        Document support = project.getDocumentList().stream().filter(d -> d.getName().equals("Support")).findFirst().get();
        // The import puts the module in the first folder of the Support document.
        Module module = support.getFolderList().get(0).getModuleList().get(0);
        assertEquals("restored", module.getName());
        // The module comes back with its one source file.
        assertEquals(1, module.getSourceFiles().size());
    }
}
