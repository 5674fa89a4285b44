/*
 * Background job that writes image files for the report plots of one test object in one test run.
 * run loads the plot tree for the test object and run, and enqueue turns each plot into zero or
 * more PrintJobDescriptions. Each description is then handled in order: a PrintJob loads its data
 * and a PrintUIJob saves the image on the UI thread. Each job is scheduled and joined before the
 * next one starts, so loading and saving never overlap. The first result that is not OK stops the
 * loop and is returned.
 */
package com.obbebex.tessy.views.plot.print;

import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.views.plot.helper.internal.PlotFactory;
import com.obbebex.tessy.views.plot.helper.internal.TestItemHelper;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.TreeObject;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.viewer.api.ISignalViewer;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class PrintJobItem extends Job {

	private final TestObject testObject;
	private final TestRun testRun;
	private final String folder;
	private final List<PrintJobDescription> jobs;
	private final ISignalViewer signalViewer;

	public PrintJobItem(final TestObject testObject, final TestRun testRun, String folder, ISignalViewer signalViewer) {
		super("Generate Plot Images");
		this.testObject = testObject;
		this.testRun = testRun;
		this.signalViewer = signalViewer;
		this.folder = folder;
		this.jobs = new LinkedList<>();

	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		// enqueue adds nothing when the tree is null, so a missing tree ends as an empty,
		// successful run.
		TreeRoot root = PlotFactory.getInstance().loadTestObject(testObject, testRun);
		enqueue(root);
		if(jobs.isEmpty()){
			return Status.OK_STATUS;
		}
		
		try {
			// Each description counts two work units, one after loading and one after saving; 3
			// descriptions give 6 units.
			monitor.beginTask("Generate Plot Images...", jobs.size() * 2);
			for(PrintJobDescription printJobDescription : jobs){
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				PrintJob printJob = new PrintJob(printJobDescription);
				printJob.schedule();
				printJob.join();
				IStatus result = printJob.getResult();
				// This compares by identity with the shared OK_STATUS instance, so any other
				// status, cancel included, is returned as this job's result.
				if(result != Status.OK_STATUS){
					return result;
				}
				monitor.worked(1);
				PrintUIJob printUIJob = new PrintUIJob(signalViewer, printJobDescription);
				printUIJob.schedule();
				printUIJob.join();
				result = printUIJob.getResult();
				if(result != Status.OK_STATUS){
					return result;
				}
				monitor.worked(1);
			}
		} catch (InterruptedException e) {
			// An interrupted join cancels the whole run, and the finally block still closes the
			// monitor.
			e.printStackTrace();
			return Status.CANCEL_STATUS; 
		} finally {
			monitor.done();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Builds the description list and skips plots not marked for the report. TC_PLOT gives one
	 * description with no test item. TS_PLOT gives one per included test case. ARRAY_PLOT gives
	 * one per step of each included test case. For example, an array plot over two included cases
	 * with 3 and 2 steps adds 5 descriptions. Modes not listed add nothing.
	 */
	private void enqueue(TreeRoot root){
		if (root == null || root.getTestObject() == null)
			return;
		TreeObject[] plotObjects = root.getPlotObjects();
		if (plotObjects == null || plotObjects.length == 0){
			return;
		}
		List<TestItem<?>> testCases = root.getTestObject().getTestCaseList();
		if (testCases == null || testCases.size() == 0){
			return;
		}
		for (TreeObject treeObject : plotObjects) {
			if (!(treeObject instanceof PlotObject))
				continue;
			PlotObject plotObject = (PlotObject) treeObject;
			Plot plot = plotObject.getPlot();
			if (plot == null || !plot.useForReport())
				continue;
			PlotMode mode = plot.getMode();
			switch (mode) {
			case TC_PLOT:
				jobs.add(new PrintJobDescription(plotObject, null, folder));
				break;
			case TS_PLOT:
				for (TestItem<?> testItem : testCases) {
					if (!(testItem instanceof TestCase))
						continue;
					TestCase testCase = (TestCase) testItem;
					if (!TestItemHelper.isIncluded(testCase, plot))
						continue;
					jobs.add(new PrintJobDescription(plotObject, testCase, folder));
				}
				break;
			case ARRAY_PLOT:
				for (TestItem<?> testItem : testCases) {
					if (!(testItem instanceof TestCase))
						continue;
					TestCase testCase = (TestCase) testItem;
					if (!TestItemHelper.isIncluded(testCase, plot))
						continue;
					List<TestStep> testSteps = testCase.getTestStepList();
					if (testSteps == null || testSteps.size() == 0)
						continue;
					for (TestStep testStep : testSteps) {
						jobs.add(new PrintJobDescription(plotObject, testStep, folder));
					}
				}
				break;
			}
		}
	}
}
