package com.obbebex.tessy.scenarioeditor.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The module XML the editor keeps its scenario test cases in, for a module the program never
 * wrote one for.
 */
public class IteApiHelperTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void moduleWithoutXmlStartsWithItsScenariosTestObject() throws Exception {
		String module = temp.newFolder("module").getAbsolutePath();
		IteApiHelper helper = IteApiHelper.getInstance();
		// With no module XML in the folder, the helper starts from an empty test object carrying
		// the id 29 passed here.
		helper.init(module, 29);
		assertEquals(29, helper.getTestobject().getId());
		assertTrue(helper.getTestobject().getTestcaseList().isEmpty());

		// the test case of a new scenario, written by the module XML itself
		helper.createTestcase().setForeignId(51);
		helper.commit(false);
		// The second init reads back the module XML the commit wrote, so the lookup below comes
		// from the file.
		helper.init(module, 29);
		// Foreign id 51 maps to test case number 1, the first and only test case.
		assertEquals(1, helper.getTestcaseNumber(51));
	}
}
