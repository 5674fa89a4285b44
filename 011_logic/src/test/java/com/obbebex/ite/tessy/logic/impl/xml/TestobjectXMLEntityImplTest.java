/*
 * Writes a module.xml and a testobject.xml into a temporary module folder, opens the test object
 * through ModuleXMLEntityImpl, commits it and opens it again to check that the commit keeps what
 * the file held. One test covers environment, test code, properties, execution times, coverage and
 * execution settings. The other covers a new name, a new test case and a description with
 * characters above 128. Every reopen goes through a new module entity rather than through the
 * committed object.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.ite.tessy.logic.api.ExecutionSettingsXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestcodeProviderXMLEntity.TestcodeType;
import com.obbebex.ite.tessy.logic.api.TestobjectXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Helper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A test object read from its testobject.xml, committed and read again.
 */
public class TestobjectXMLEntityImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Creates the missing parent folders first, because the module and test object data folders do
	 * not exist yet in a fresh temporary folder; the text is written as UTF-8 bytes.
	 */
	private static void write(File file, String xml) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Looks up the test object named calc, the only one that each module.xml written here lists.
	 */
	private TestobjectXMLEntity open(String modulePath) {
		return new ModuleXMLEntityImpl(modulePath).getTestobject("calc");
	}

	@Test
	public void commitKeepsEnvironmentTestcodeCoverageSettingsTimesAndProperties() throws Exception {
		String modulePath = new File(folder.getRoot(), "m").getPath();
		// The module's environment is GCC and the test object's is Host, so the later asserts can
		// tell that each keeps its own after the commit.
		write(new File(new ModuleXMLEntityImpl(modulePath).getDataFolder(), "module.xml"),
				"<module name=\"m\" id=\"1\" next_id=\"2\" environment=\"GCC\"><testobjects><testobject name=\"calc\" id=\"1\"/></testobjects></module>");
		TestobjectXMLEntity testobject = open(modulePath);
		write(new File(testobject.getDataFolder(), "testobject.xml"),
				"<testobject name=\"calc\" id=\"1\" next_id=\"3\" environment=\"Host\" start_time=\"100\" end_time=\"200\">"
						+ "<properties><property type=\"String\" name=\"CTE File\" value=\"calc.cte\" flags=\"0x0\"/></properties>"
						+ "<execution_settings breakpoint=\"true\" instrumentation=\"C1_TESTOBJECT\"/>"
						+ "<coverage C1=\"80\" MCC=\"50\" MCDC=\"40\"/>"
						+ "<testcode><declarations code=\"int x;\"/><prolog code=\"x = 1;\"/></testcode>"
						+ "<testitems/></testobject>");
		assertEquals("int x;", testobject.getDeclarations());
		testobject.commit();

		testobject = open(modulePath);
		assertEquals("int x;", testobject.getDeclarations());
		assertEquals("x = 1;", testobject.getProlog(TestcodeType.Source));
		// the property as saved in the file
		assertEquals("calc.cte", Helper.getElementByTagName(Helper.readDocument(new File(testobject.getDataFolder(), "testobject.xml")),
				"property").getAttribute("value"));
		assertEquals("Host", testobject.getEnvironment().getName());
		assertEquals("GCC", testobject.getParent().getEnvironment().getName());
		assertEquals(100, testobject.getExecutionStartTime());
		assertEquals(200, testobject.getExecutionEndTime());
		assertEquals(80, testobject.getCoverage().getC1Coverage());
		assertEquals(50, testobject.getCoverage().getMCCCoverage());
		assertEquals(40, testobject.getCoverage().getMCDCCoverage());
		// The settings come from the execution_settings element written above, which has
		// instrumentation C1_TESTOBJECT and breakpoint true.
		ExecutionSettingsXMLEntity settings = testobject.initializeExecutionSettings();
		assertEquals(ExecutionSettingsXMLEntity.Instrumentation.C1_TESTOBJECT, settings.getInstrumentation());
		assertTrue(settings.getDefineBreakpoint());
	}

	@Test
	public void commitKeepsNameAndTextsWithCharactersAbove128() throws Exception {
		String modulePath = new File(folder.getRoot(), "m").getPath();
		write(new File(new ModuleXMLEntityImpl(modulePath).getDataFolder(), "module.xml"),
				"<module name=\"m\" id=\"1\" next_id=\"2\"><testobjects><testobject name=\"calc\" id=\"1\"/></testobjects></module>");
		TestobjectXMLEntity testobject = open(modulePath);
		write(new File(testobject.getDataFolder(), "testobject.xml"),
				"<testobject name=\"calc\" id=\"1\" next_id=\"1\"><testitems/></testobject>");
		// loaded before it is changed, else the load would replace the new texts
		testobject.getDescription();
		testobject.setName("Prüfung");
		System.setProperty("Tessy.Database.TestStepThreshold", "10");
		((TestobjectXMLEntityImpl) testobject).createTestcase().setName("Fall ä");
		testobject.setDescription("Größe in °C");
		testobject.commit();

		// Reopened through getTestobjectList rather than through open, because the object is now
		// named Prüfung, not calc.
		testobject = new ModuleXMLEntityImpl(modulePath).getTestobjectList().get(0);
		assertEquals("Prüfung", testobject.getName());
		assertEquals("Größe in °C", testobject.getDescription());
		// The new test case is the only test item, because the file written above had an empty
		// testitems element.
		assertEquals("Fall ä", testobject.getTestitemList().get(0).getName());
	}
}
