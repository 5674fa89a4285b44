/*
 * Integration test that runs the test database daemon and builds a module from copied interface
 * database files. It writes an input and an expected value for three test steps, then checks that
 * the plot factory turns a test-case plot of two variables into one curve per variable. Data flows
 * from the per-step test data provider through save, then loadTestObject, createPlot, parameters
 * made for variables looked up by interface id, and loadSignals. The result is read back as the
 * series of the plot object's signal objects.
 */
package com.obbebex.tessy.views.plot.helper.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.ite.remoting.webapp.servlet.progress.DefaultServletProgress;
import com.obbebex.tessy.idb.TessyTestProject;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.Daemon;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.SignalObject;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.model.VariableObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * A plot of two variables of a test object, as the plot view makes it: the plot is created in the
 * interface database, the variables dropped on it become its parameters, and loading takes their
 * values of each test step from the test database into one curve per variable.
 */
public class PlotFactoryTest {

	@AfterClass
	public static void stopDaemon() throws Exception {
		Daemon.stop();
	}

	@Test
	public void plotOfTwoVariablesHasACurveForEachOverTheTestSteps() throws Exception {
		// Started inside the test and stopped once for the class in stopDaemon.
		Daemon.start();
		Module module = TessyTestProject.module("plot", "scale");
		TessyTestProject.copyInterface("/plot", new File(module.getDatabaseFolder(), ".database/.idb"),
				"module.midb.xml", "00000001.fidb.xml");
		TestObject testObject = module.getTestObject("scale");
		TestCase testCase = testObject.createTestCase("1", EnumSet.noneOf(TestItemType.class));
		// Row i holds the level input and the expected scale() value of test step i; the expected
		// curve must keep this step order, 10, 40, 20, and not come out sorted.
		String[][] values = { { "1", "10" }, { "4", "40" }, { "2", "20" } };
		TDBTestobject testData = TDBFactory.createTestObject(testObject);
		// Both variables are found by name and passing direction: level as an input, scale() as
		// the returned output.
		TDBInterfaceObject level = testData.find("level", IFPass.IN);
		TDBInterfaceObject result = testData.find("scale()", IFPass.OUT);
		// a new test case comes with its first test step
		List<TestStep> testSteps = new ArrayList<TestStep>(testCase.getTestStepList());
		// Creates only the missing steps, so at least values.length steps exist whatever the case
		// starts with.
		while (testSteps.size() < values.length) {
			testSteps.add(testCase.createTestStep("", EnumSet.noneOf(TestItemType.class)));
		}
		for (int i = 0; i < values.length; i++) {
			testData.setTestStep(testSteps.get(i));
			TDBTestdataProvider provider = testData.getTestdataProvider();
			provider.setValue(level, DataType.Input, TDBFactory.createInputValue(level, values[i][0]));
			provider.setValue(result, DataType.Expected, TDBFactory.createExpectedValue(result, TDBEvaluationMode.Equal, values[i][1]));
			provider.commit();
		}
		// Writes the three steps to the test database, from which loadSignals later takes the
		// values.
		testData.save(new NullProgressMonitor());

		PlotFactory factory = PlotFactory.getInstance();
		TreeRoot root = factory.loadTestObject(testObject, null);
		Plot plot = factory.createPlot("level and result", PlotMode.TC_PLOT, true);
		PlotObject plotObject = new PlotObject(root, plot);
		// Ids 3 and 5 must name the two variables given values above; each variable's own passing
		// is handed on to its parameter.
		for (IFObject variable : factory.getVariablesFromIDs(Arrays.asList(3, 5))) {
			new VariableObject(plotObject, PlotHelper.createOrUpdateParameter(plot, variable, variable.getPassing()));
		}

		assertTrue(factory.loadSignals(plotObject, new DefaultServletProgress()));

		// Keyed by signal type, since the input variable yields an Input signal and the output
		// variable an Expected one; two signals of one type would leave one entry and fail the
		// size check.
		Map<SignalType, double[][]> curves = new HashMap<SignalType, double[][]>();
		for (SignalObject signal : plotObject.getSignalObjects()) {
			curves.put(signal.getSignal().getType(), signal.getSignal().getSeries());
		}
		assertEquals(2, curves.size());
		// Row 0 of a series holds the values in step order; delta 0 demands exact doubles.
		assertArrayEquals(new double[] { 1, 4, 2 }, curves.get(SignalType.Input)[0], 0);
		assertArrayEquals(new double[] { 10, 40, 20 }, curves.get(SignalType.Expected)[0], 0);
		// Row 1 is the x axis, the test steps numbered from 1, so three steps give 1, 2, 3.
		assertArrayEquals(new double[] { 1, 2, 3 }, curves.get(SignalType.Expected)[1], 0);
	}
}
