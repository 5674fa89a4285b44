package com.obbebex.tessy.coverageviewer.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbebex.tessy.coverageviewer.core.Activator;
import com.obbebex.tessy.coverageviewer.managers.DataFilenameManager;
import com.obbebex.tessy.coverageviewer.managers.TeststepManager;
import com.obbebex.tessy.coverageviewer.misc.xml.XmlHelper;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The flow file (JDOM) and coverage file (SAX) readers on a function with one if/else of which one
 * test step took the then branch.
 */
public class CoverageReadersTest {

	static String flow;
	static String coverage;

	@BeforeClass
	public static void setUp() throws Exception {
		// SysWrap takes its colours from the current display
		if (Display.getCurrent() == null) {
			// SWT allows one display per thread, so one is created only when none is current.
			new Display();
		}
		flow = new File(CoverageReadersTest.class.getResource("/com/obbebex/tessy/coverageviewer/ifelse_flow.xml").toURI()).getPath();
		coverage = new File(CoverageReadersTest.class.getResource("/com/obbebex/tessy/coverageviewer/ifelse_coverage.xml").toURI()).getPath();
		// With dialogs off, read errors come out as exceptions instead of a modal dialog; the last
		// test expects that.
		SysWrap.showMessageDialogs = false;
	}

	@Test
	public void flowFileListsFunctionsAndSources() {
		assertEquals(1, XmlHelper.getFunctionElements(flow).size());
		assertEquals("classify", XmlHelper.getFunctionElements(flow).get(0).getAttributeValue("name"));
		assertEquals("classify.c", XmlHelper.getSourceFiles(flow).get(0));
		assertEquals("C1", XmlHelper.getInstrumentationMode(flow));
	}

	@Test
	public void coverageFileGivesBranchCoverageTeststepsAndMCDCTable() {
		// The test step registry is shared by the tests, so it is emptied before this file fills
		// it.
		TeststepManager.getInstance().removeAllTeststeps();
		DataFilenameManager.getInstance().setFilenames(flow, coverage);
		CoverageDataBuilder builder = new CoverageDataBuilder(coverage);

		assertTrue(builder.hasC1Data());
		assertTrue(builder.hasTeststeps());
		// one of the function's two branches was reached
		CoverageDataBuilder.Function function = builder.getFunctionsMap().get("1");
		// One of two branches reached: 1 / 2 = 50 %.
		assertEquals(50.0f, function.getC1Coverage(), 0.001f);
		assertFalse(function.isCovered());
		assertNotNull(TeststepManager.getInstance().getTeststep("1.1"));
		// Branch 1 was counted once, by test step 1.1; branch 2 never.
		assertEquals(1, TeststepManager.getInstance().getTotalCountForBranch("1"));
		assertEquals(0, TeststepManager.getInstance().getTotalCountForBranch("2"));

		assertTrue(builder.hasMCDCTables());
		assertTrue(builder.hasMCCTables());
		assertEquals("50.00", builder.getMCCCoverageInPercent(1));
		assertArrayEquals(new String[] { "x > 0", "Result", "Reached" }, builder.getMCDCHeaderData(1));
		assertEquals(2, builder.getMCDCColumnData(1).length);
		assertEquals("no", builder.getMCDCColumnData(1)[1][2]);
		assertEquals("50.00", builder.getMCDCCoverageInPercent(1));
		// Only decision 1 has an MC/DC table; another number gives null.
		assertNull(builder.getMCDCHeaderData(2));
	}

	@Test
	public void aFlowFunctionWithoutNameIsAnError() throws Exception {
		// the if/else flow without its function name, under an id no other test registers
		File noName = File.createTempFile("noname_flow", ".xml");
		noName.deleteOnExit();
		Files.writeString(noName.toPath(), Files.readString(new File(flow).toPath())
				.replace(" name=\"classify\"", "").replace("<function id=\"1\"", "<function id=\"9\""));
		// Emptied first so the check below sees only this run's errors.
		Activator.clearErrorList();
		// buildFlowCharts reads the flow file from this static field.
		FlowTester.flowfile = noName.getPath();
		try {
			FlowTester.buildFlowCharts(false);
		} catch (NullPointerException noPlatformLog) {
			// the error is listed before the running plug-in's log (none here) is asked for
		}
		// CHECKFLOW/SHOWFLOW answer "0" when this list is not empty
		assertTrue(Activator.getErrorList().contains("The variable: mc::functionName is null!"));
	}

	@Test(expected = RuntimeException.class)
	public void unreadableFlowFileIsAnErrorWithoutDialogs() {
		XmlHelper.getFunctionElements(new File(flow).getParent() + "/missing_flow.xml");
	}
}
