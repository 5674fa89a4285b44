/*
 * Builds a fake project tree with FakeModel: a project, a collection, a module and three test
 * objects. It writes a batch report for the three test objects with BatchReportXMLWriter and
 * parses the written file with DOM. It then checks the statistic counts and how many tessyobject
 * elements of each type the tree holds. The three test objects differ only in their test result:
 * one answers isPassed true, one answers false, and one has no result at all.
 */
package com.obbebex.tessy.execution.impl.xml;

import static org.junit.Assert.assertEquals;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.impl.ExecutionSettingsImpl;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestResult;

import java.io.File;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The test overview report XML: the statistic of the results and the project tree of the test
 * objects.
 */
public class BatchReportXMLWriterTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards. Here it is both the
     * module's working folder and the place of the report file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reportCountsResultsAndHangsTestObjectsIntoTheTree() throws Exception {
        Project project = FakeModel.item(Project.class, "project", null);
        Document document = FakeModel.item(Document.class, "collection", project);
        // Besides name, parent and children, the module answers only getWorkingFolder. Every other
        // method gets the FakeModel defaults.
        Module module = FakeModel.item(Module.class, "module", document, "getWorkingFolder", folder.getRoot());
        TestObject passed = testObject("passed", module, Boolean.TRUE);
        TestObject failed = testObject("failed", module, Boolean.FALSE);
        // A null Boolean makes testObject create no TestResult, so getTestResult answers null for
        // this one.
        TestObject notExecuted = testObject("notExecuted", module, null);

        ExecutionSettings settings = new ExecutionSettingsImpl();
        settings.setGenerateBatchReport(true);
        // Only the test objects are given as elements, not the module. Even so, the assertions
        // below expect the written tree to hold exactly one module element.
        settings.setElements(Arrays.asList(passed, failed, notExecuted));
        File file = folder.newFile("batch_report.xml");
        new BatchReportXMLWriter(settings, project).writeXML(file);

        // getElementsByTagName searches all descendants, so statistic and tessyobject elements are
        // found at any depth of the report.
        Element report = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        Element statistic = (Element) report.getElementsByTagName("statistic").item(0);
        assertEquals("3", statistic.getAttribute("total"));
        assertEquals("1", statistic.getAttribute("ok"));
        assertEquals("1", statistic.getAttribute("notok"));
        assertEquals("1", statistic.getAttribute("notexecuted"));
        NodeList objects = report.getElementsByTagName("tessyobject");
        int testObjects = 0;
        int modules = 0;
        // Only the types testobject and module are counted, so tessyobject elements of any other
        // type do not change either count.
        for (int i = 0; i < objects.getLength(); i++) {
            String type = ((Element) objects.item(i)).getAttribute("type");
            testObjects += "testobject".equals(type) ? 1 : 0;
            modules += "module".equals(type) ? 1 : 0;
        }
        assertEquals(3, testObjects);
        assertEquals(1, modules);
    }

    /**
     * FakeModel wires only name, parent and children, so getModule must be answered explicitly
     * here. A null passed gives no result; otherwise the result is a proxy whose isPassed answers
     * the given value.
     */
    private static TestObject testObject(String name, Module module, Boolean passed) {
        // The pair is passed as the answers array; the varargs rest of fake stays empty.
        TestResult result = passed == null ? null : FakeModel.fake(TestResult.class, new Object[] { "isPassed", passed });
        return FakeModel.item(TestObject.class, name, module, "getModule", module, "getTestResult", result);
    }
}
