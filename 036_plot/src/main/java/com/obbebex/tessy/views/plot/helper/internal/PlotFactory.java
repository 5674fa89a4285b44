/*
 * Holds the test object shown in the plot views, with its module database, test database object
 * and interface function, and builds the plot tree from them. loadTestObject must run first: it
 * fills these shared fields, which createPlot, getVariablesFromIDs, the loadSignals methods and
 * parseValues then read. Each loadSignals overload checks the plot against the loaded test object
 * and its mode, fetches per-parameter value files, and parseValues turns them into SignalObject
 * children before the plot is marked valid.
 */
package com.obbebex.tessy.views.plot.helper.internal;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.services.common.ProgressAdapter;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.Signal;
import com.obbebex.tessy.views.plot.model.SignalObject;
import com.obbebex.tessy.views.plot.model.TreeObject;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.model.VariableObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class PlotFactory {
	private TestObject testObject;
	private TestRun testRun;
	private Module module;
	private IDBDatabase idbDatabase;
	private IDBFunction idbFunction;
	private TDBTestobject tdbTestObject;

	private static final Set<IFPass> allowedPassings = EnumSet
			.of(IFPass.IN, IFPass.OUT, IFPass.INOUT);

	private static PlotFactory instance;

	private PlotFactory() {
	}

	public static PlotFactory getInstance() {
		if (instance == null) {
			instance = new PlotFactory();
		}
		return instance;
	}

	/**
	 * Plots are editable only for a loaded test object viewed without a test run; a loaded run, or
	 * nothing loaded, is read-only.
	 */
	public boolean isReadOnly() {
		if (testObject != null && testRun == null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when no test object is loaded or when the database call throws, so callers must
	 * check for null.
	 */
	public Plot createPlot(String title, PlotMode mode, boolean useInReport) {

		if (idbFunction == null) {
			return null;
		}

		try {
			return idbFunction.createPlot(title, mode, useInReport);
		} catch (Throwable e) {
		}
		return null;
	}

	public void deletePlot(PlotObject plotObject) {
		idbFunction.deletePlot(plotObject.getPlot());
	}

	public TreeRoot loadTestObject(TestObject testObj, TestRun run) {

		// A null or non-unit test object resets all shared fields and yields an empty tree, so
		// createPlot and verifyParameters then report nothing loaded.
		if (testObj == null
				|| testObj.getModule().getTestType() != TestType.UNIT) {
			if (this.module != null) {
				this.testObject = null;
				this.testRun = null;
				this.module = null;
				this.idbDatabase = null;
				this.idbFunction = null;
				this.tdbTestObject = null;
			}

			return new TreeRoot();
		}

		this.testObject = testObj;
		this.testRun = run;
		Module mod = testObj.getModule();

		try {
			// open module (if different from previous)
			if (this.module != mod) {
				this.module = mod;

				this.idbDatabase = IDBDatabaseFactory.getInstance()
						.openDatabase(this.module);
				if (idbDatabase == null) {
					throw new NullPointerException("idbDatabase"); //$NON-NLS-1$
				}
			}

			// open test-object
			if (run != null) {
				this.tdbTestObject = TDBFactory.createTestObject(run);
			} else {
				this.tdbTestObject = TDBFactory.createTestObject(testObj);
			}
			this.idbFunction = tdbTestObject.getFunction();

			if (idbFunction == null) {
				throw new NullPointerException("idbFunction"); //$NON-NLS-1$
			}
			// The tree is built on the test object returned by the test database object, and
			// verifyParameters later requires plot roots to hold that same instance.
			testObj = tdbTestObject.getTestObject();

			if (testObj == null) {
				throw new NullPointerException("testObject"); //$NON-NLS-1$
			}

			// create tree-root
			TreeRoot root = new TreeRoot(testObj);

			// create all plot-objects
			// object -> plot (load plots from database)
			// plot -> parameter (load plot-parameters from database)

			List<Plot> plotList = this.idbFunction.getPlots();
			// Each plot becomes a PlotObject under the root and each of its parameters a
			// VariableObject under that plot; the new objects are not kept here, so their
			// constructors attach them to the parent.
			if (plotList != null) {
				for (Plot plot : plotList) {
					PlotObject plotObject = new PlotObject(root, plot);

					List<PlotParameter> plotParameterList = plot.getParameter();
					for (PlotParameter plotParameter : plotParameterList) {
						new VariableObject(plotObject, plotParameter);
					}
				}
			}

			return root;

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each id is looked up in turn among parameters, globals, return value, externals and HIL
	 * signals, stopping at the first match; ids found nowhere are dropped.
	 */
	public IFObject[] getVariablesFromIDs(List<Integer> idList) {
		List<IFObject> resultList = new ArrayList<IFObject>(idList.size());

		for (int id : idList) {
			// look in parameters...
			IFObject object = idbFunction.getParameter().findId(id, true);
			if (object == null) {
				// look in global...
				object = idbFunction.getGlobals().findId(id, true);
				if (object == null) {
					// look in return...
					object = idbFunction.getReturn().findId(id, true);
					if (object == null) {
						// look in external...
						object = idbFunction.getExternals().findId(id, true);
						if (object == null) {
							// look in hil-signals...
							object = idbFunction.getHILSignals().findId(id,
									true);
							if (object == null) {
								continue;
							}
						}
					}
				}
			}

			IFPass passing = object.getPassing();
			// Display.getCurrent is used for the dialog's shell, so this needs the UI thread; a
			// rejected variable is left out, so the result can be shorter than idList.
			if (!allowedPassings.contains(passing)) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(),
						"Invalid passing", //$NON-NLS-1$
						"Cannot use variable with passing " //$NON-NLS-1$
								+ passing.name() + " in plots"); //$NON-NLS-1$
				continue;
			}
			resultList.add(object);
		}
		return resultList.toArray(new IFObject[resultList.size()]);
	}

	// --------------------------------------------------------------------------

	public boolean loadSignals(PlotObject plotObject,
			IServletProgress progressMonitor) {

		// Whole-test-object plots pass null as the test item; any error, including cancellation,
		// ends in false rather than an exception.
		try {
			if (verifyParameters(plotObject, PlotMode.TC_PLOT) == false) {
				return false;
			}
			Plot plot = plotObject.getPlot();
			Map<PlotParameter, File[]> result = tdbTestObject.getPlotValues(
					plot, null, ProgressAdapter.convert(progressMonitor));
			if (parseValues(result, plotObject) == false) {
				return false;
			}
			plotObject.setTestCase(null);
			plotObject.setTestStep(null);
			plotObject.setDataValid(true);

			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public boolean loadSignals(PlotObject plotObject, TestCase testCase,
			IServletProgress progressMonitor) {
		if (verifyParameters(plotObject, PlotMode.TS_PLOT) == false) {
			return false;
		}
		if (testCase == null) {
			return false;
		}
		Plot plot = plotObject.getPlot();
		Map<PlotParameter, File[]> result;
		try {
			// An interrupted fetch returns false and leaves the plot object unchanged.
			result = tdbTestObject.getPlotValues(plot,
				(TestItem) testCase, ProgressAdapter.convert(progressMonitor));
		} catch (InterruptedException e) {
			return false;
		}
		if (parseValues(result, plotObject) == false) {
			return false;
		}
		// The loaded test case is stored with the data and the data marked valid; the test step is
		// cleared since this load covers the whole case.
		plotObject.setTestCase(testCase);
		plotObject.setTestStep(null);
		plotObject.setDataValid(true);

		return true;
	}

	public boolean loadSignals(PlotObject plotObject, TestStep testStep,
			IServletProgress progressMonitor) {
		if (verifyParameters(plotObject, PlotMode.ARRAY_PLOT) == false) {
			return false;
		}
		if (testStep == null) {
			return false;
		}
		Plot plot = plotObject.getPlot();
		Map<PlotParameter, File[]> result;
		try {
			result = tdbTestObject.getPlotValues(plot,
				(TestItem) testStep, ProgressAdapter.convert(progressMonitor));
		} catch (InterruptedException e) {
			return false;
		}
		if (parseValues(result, plotObject) == false) {
			return false;
		}
		plotObject.setTestCase(null);
		plotObject.setTestStep(testStep);
		plotObject.setDataValid(true);

		return true;
	}

	// --------------------------------------------------------------------------

	protected boolean verifyParameters(PlotObject plotObject, PlotMode mode) {
		if (tdbTestObject == null) {
			return false;
		}
		if (plotObject == null) {
			return false;
		}
		// Identity comparison: a plot object built from an earlier loadTestObject call fails even
		// if it describes the same test object.
		if (plotObject.getRoot().getTestObject() != tdbTestObject
				.getTestObject()) {
			return false;
		}
		Plot plot = plotObject.getPlot();
		if (plot == null) {
			return false;
		}
		// The mode must match the calling overload, e.g. an ARRAY_PLOT plot passed to the test
		// case overload is rejected.
		if (plot.getMode() != mode) {
			return false;
		}
		List<PlotParameter> parameterList = plot.getParameter();
		if (parameterList == null || parameterList.size() == 0) {
			return false;
		}
		return true;
	}

	protected boolean parseValues(Map<PlotParameter, File[]> values,
			PlotObject plotObject) {
		if (values == null || values.size() == 0) {
			return false;
		}

		try {
			// Values count as evaluated when a test run is shown or the test object's execution
			// state includes TEST_EVALUATED; the flag is handed to each TDBValueParser.
			boolean evaluated = ((testRun != null) || testObject
					.getTestExceutionState().contains(
							TestExecutionState.TEST_EVALUATED));

			for (TreeObject aChild : plotObject.getChildren()) {
				VariableObject variableObject = (VariableObject) aChild;
				PlotParameter plotParameter = variableObject.getPlotParameter();

				IFPass passing = plotParameter.getPassing();
				IFPass ifPassing = plotParameter.getIFObject().getPassing();

				File[] inputOutput = values.get(plotParameter);

				// file[0] = IN, file[1] = OUT
				if (inputOutput == null || inputOutput.length != 2) {
					continue;
				}

				// The set keeps signals that are equal under Signal.equals only once and gives no
				// fixed order.
				Set<Signal> signals = new HashSet<Signal>();

				// The input file is read for IN parameters, or for INOUT parameters whose variable
				// is IN or INOUT; e.g. an INOUT parameter on an OUT variable reads only the output
				// file.
				if (passing == IFPass.IN
						|| (passing == IFPass.INOUT && (ifPassing == IFPass.IN || ifPassing == IFPass.INOUT))) {

					File inputFile = inputOutput[0];
					if (inputFile != null) {
						List<TDBValue> inputList = TDBFactory
								.createTDBValueList(inputFile);
						List<Signal> inputSignals = new TDBValueParser(
								inputList, IFPass.IN, evaluated).getSignals();

						if (inputSignals != null) {
							signals.addAll(inputSignals);
						}
					}

				}

				if (passing == IFPass.OUT
						|| (passing == IFPass.INOUT && (ifPassing == IFPass.OUT || ifPassing == IFPass.INOUT))) {
					File outputFile = inputOutput[1];
					if (outputFile != null) {
						List<TDBValue> outputList = TDBFactory
								.createTDBValueList(outputFile);
						List<Signal> outputSignals = new TDBValueParser(
								outputList, IFPass.OUT, evaluated).getSignals();

						if (outputSignals != null) {
							signals.addAll(outputSignals);
						}
					}
				}

				// Old signal objects are removed before the new ones are attached, so a reload
				// replaces rather than adds.
				variableObject.clearChildren();
				for (Signal signal : signals) {
					new SignalObject(variableObject, signal);
				}

			}
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}

		return true;
	}
}
