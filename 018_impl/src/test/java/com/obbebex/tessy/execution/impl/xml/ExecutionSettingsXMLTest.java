/*
 * Round-trips batch test settings. ExecutionSettingsXMLWriter saves them to a .tbs file, and
 * ExecutionSettingsXMLReader loads them into a fresh ExecutionSettingsImpl. Both resolve elements
 * against the same fake project tree, which is rebuilt before each test. Two further tests feed
 * hand-written XML to the reader: one whose element path names a module missing from the tree, and
 * one whose root is not batchtest.
 */
package com.obbebex.tessy.execution.impl.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.tessy.execution.api.ExecutionInstrumentation;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.impl.ExecutionSettingsImpl;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TestObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The batch test file (.tbs): what the writer saves, the reader loads again.
 */
public class ExecutionSettingsXMLTest {

    /**
     * A fresh directory per test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The tree is project, then collection, then folder, holding moduleA (with a1) and moduleB
     * (with b1 and b2). The fields keep only what the tests select or assert on.
     */
    private Project project;
    private Module moduleA;
    private TestObject testObjectB1;
    private TestObject testObjectB2;

    /**
     * Runs before each test, so no test sees items added by another. Each item appends itself to
     * its parent's children, so the tree can be walked down by getChilds and getTestObject.
     */
    @Before
    public void createProject() {
        project = FakeModel.item(Project.class, "project", null);
        Document document = FakeModel.item(Document.class, "collection", project);
        // This local variable shadows the TemporaryFolder field inside this method.
        Folder folder = FakeModel.item(Folder.class, "folder", document);
        moduleA = FakeModel.item(Module.class, "moduleA", folder);
        // a1 is never selected; it only gives moduleA a test object of its own.
        FakeModel.item(TestObject.class, "a1", moduleA, "getModule", moduleA);
        Module moduleB = FakeModel.item(Module.class, "moduleB", folder);
        // b1 is kept so the last assertion can check that an unselected sibling of b2 stays out.
        testObjectB1 = FakeModel.item(TestObject.class, "b1", moduleB, "getModule", moduleB);
        testObjectB2 = FakeModel.item(TestObject.class, "b2", moduleB, "getModule", moduleB);
    }

    @Test
    public void batchTestIsReadBackAsWritten() throws Exception {
        ExecutionSettings settings = new ExecutionSettingsImpl();
        settings.setExecuteTest(true);
        settings.setCheckInterface(false);
        settings.setGenerateDriver(true);
        settings.setRun(true);
        settings.setCreateNewTestRun(true);
        settings.setInstrumentation(ExecutionInstrumentation.C12_TESTOBJECT);
        settings.setGenerateBatchReport(true);
        settings.setBatchReportDirectory("/reports/overview");
        // The value true is set after construction, and the assertions after reading expect it
        // back under the key showCoverage.
        ReportOption option = new ReportOption("showCoverage", "Show Coverage", false);
        option.setValue(true);
        settings.setBatchReportOptions(Arrays.asList(option));
        // A whole module and a single test object of another module are mixed. They must come back
        // in this order as the same proxy instances, since proxy equality is identity.
        settings.setElements(Arrays.asList(moduleA, testObjectB2));

        File file = folder.newFile("batch.tbs");
        new ExecutionSettingsXMLWriter(settings, project).writeXML(file);

        ExecutionSettings read = new ExecutionSettingsImpl();
        // This is set to true in the target before reading, yet the test expects false afterwards.
        // A value already in the target must not survive reading a file written with it off.
        read.setGenerateTestReport(true);
        new ExecutionSettingsXMLReader(read, project).readXML(file);

        assertTrue(read.getExecuteTest());
        assertFalse(read.getCheckInterface());
        assertTrue(read.getGenerateDriver());
        assertTrue(read.getRun());
        assertTrue(read.getCreateNewTestRun());
        assertEquals(ExecutionInstrumentation.C12_TESTOBJECT, read.getInstrumentation());
        assertTrue(read.getGenerateBatchReport());
        assertFalse(read.getGenerateTestReport());
        assertEquals("/reports/overview", read.getBatchReportDirectory());
        assertEquals(1, read.getBatchReportOptions().size());
        assertEquals("showCoverage", read.getBatchReportOptions().get(0).getKey());
        assertTrue(read.getBatchReportOptions().get(0).getValue());
        assertEquals(Arrays.asList(moduleA, testObjectB2), read.getElements());
        // Only b2 was selected from moduleB, so b1 must not appear. Whether a1 appears through
        // moduleA is not checked.
        assertFalse(read.getTestObjects().contains(testObjectB1));
    }

    @Test
    public void elementsThatNoLongerExistAreSkipped() throws Exception {
        File file = folder.newFile("old.tbs");
        // The collection and folder are matched by name. The module named gone has no counterpart
        // in the tree, and the operations element is empty.
        Files.write(file.toPath(), ("<batchtest><operations/><elements><testcollection name=\"collection\">"
                + "<folder name=\"folder\"><module name=\"gone\"/><module name=\"moduleA\"/></folder>"
                + "</testcollection></elements></batchtest>").getBytes(StandardCharsets.UTF_8));
        ExecutionSettings read = new ExecutionSettingsImpl();
        new ExecutionSettingsXMLReader(read, project).readXML(file);

        // The unknown module is dropped without an exception, and only moduleA comes back. With no
        // operations given, executeTest stays false.
        assertEquals(Arrays.asList(moduleA), read.getElements());
        assertFalse(read.getExecuteTest());
    }

    /**
     * A root element other than batchtest must make readXML throw a RuntimeException or a subclass
     * of it.
     */
    @Test(expected = RuntimeException.class)
    public void otherXmlIsNoBatchTest() throws Exception {
        File file = folder.newFile("other.xml");
        Files.write(file.toPath(), "<project/>".getBytes(StandardCharsets.UTF_8));
        new ExecutionSettingsXMLReader(new ExecutionSettingsImpl(), project).readXML(file);
    }
}
