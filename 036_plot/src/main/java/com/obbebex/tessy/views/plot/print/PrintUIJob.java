/*
 * UI-thread job that saves one loaded plot as a PNG file through the signal viewer. It checks the
 * viewer, the description, the plot object, its tree root, the root's test object and the plot,
 * and cancels if any is missing. It then builds the file name from the description's folder and
 * the plot's own file name for the test item. It returns OK only when the viewer reports a
 * successful save.
 */
package com.obbebex.tessy.views.plot.print;

import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.viewer.api.ISignalViewer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.ui.progress.UIJob;

public class PrintUIJob extends UIJob {

	private ISignalViewer signalViewer;
	private PrintJobDescription printJobDescription;

	public PrintUIJob(ISignalViewer signalViewer, PrintJobDescription printJobDescription) {
		super("Print Plot");
		this.signalViewer = signalViewer;
		this.printJobDescription = printJobDescription;
	}

	@Override
	public IStatus runInUIThread(IProgressMonitor monitor) {
		 //sanity checks
		if(signalViewer == null || printJobDescription ==  null)
			return Status.CANCEL_STATUS;
		PlotObject plotObject = printJobDescription.getPlotObject();
		if(plotObject == null)
			return Status.CANCEL_STATUS;
		TreeRoot root = plotObject.getRoot();
		if(root == null)
			return Status.CANCEL_STATUS;
		TestObject testObject = root.getTestObject();
		if(testObject == null)
			return Status.CANCEL_STATUS;
		Plot plot = plotObject.getPlot();
		if(plot == null)
			return Status.CANCEL_STATUS;
		
		 //print plot to file
		TestItem<?> testItem = printJobDescription.getTestItem();
		String folder = printJobDescription.getFolder();
		// The folder is joined to the name with no separator added, so any path separator has to
		// be at the end of the folder string.
		String fileName = folder;
		
		// A test case uses step number 0, and step 2 of case 3 asks for getFilename(3, 2). A null
		// item, as in test-case plots, uses (0, 0).
		if(testItem instanceof TestCase){
			TestCase testCase = (TestCase) testItem;
			fileName += plot.getFilename(testCase.getTestCaseNumber(), 0);
		}else if(testItem instanceof TestStep){
			TestStep testStep = (TestStep) testItem;
			fileName += plot.getFilename(testStep.getTestCaseNumber(), testStep.getTestStepNumber());
		}else{
			fileName += plot.getFilename(0, 0);
		}
		
		boolean result = signalViewer.save(plotObject, fileName, SWT.IMAGE_PNG);
		if(result)
			return Status.OK_STATUS;
		return Status.CANCEL_STATUS;
	}
}
