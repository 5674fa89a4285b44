/*
 * Background job that loads the signal data for one plot described by a PrintJobDescription,
 * before that plot is saved as an image. run checks the description, its plot object and its plot.
 * It then picks the PlotFactory loadSignals overload by the plot's mode and passes it the test
 * step, the test case or no item. A missing input, a test item of the wrong type, an unlisted mode
 * or a thrown exception each ends in CANCEL_STATUS. Only a finished load returns OK_STATUS.
 */
package com.obbebex.tessy.views.plot.print;

import com.obbebex.ite.remoting.webapp.servlet.progress.DefaultServletProgress;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.views.plot.helper.internal.PlotFactory;
import com.obbebex.tessy.views.plot.model.PlotObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class PrintJob extends Job {
	
	private PrintJobDescription printJobDescription;

	public PrintJob(PrintJobDescription printJobDescription) {
		super("Load Plot Data");
		this.printJobDescription = printJobDescription;
	}


	protected IStatus run(IProgressMonitor monitor) {
		/*
		 * sanity checks
		 */
		if(printJobDescription == null)
			return Status.CANCEL_STATUS;
		
		PlotObject plotObject = printJobDescription.getPlotObject();
		if(plotObject == null)
			return Status.CANCEL_STATUS;
		
		Plot plot = plotObject.getPlot();
		if(plot == null)
			return Status.CANCEL_STATUS;
		
		/*
		 * get data
		 */
		IServletProgress servletProgress = new DefaultServletProgress();
		TestItem<?> testItem = printJobDescription.getTestItem();
		
		PlotMode mode = plot.getMode();
		try {
			switch (mode) {
			// Array plots load per test step, so the description's item must be a TestStep.
			// PrintJobItem enqueues one description per step for this mode.
			case ARRAY_PLOT: {
					if(testItem == null)
						return Status.CANCEL_STATUS;
					if(!(testItem instanceof TestStep))
						return Status.CANCEL_STATUS;
					PlotFactory.getInstance().loadSignals(plotObject, (TestStep)testItem, servletProgress);
				}
			break;
			// Test-case plots ignore the test item and load from the plot object alone.
			case TC_PLOT:
				PlotFactory.getInstance().loadSignals(plotObject, servletProgress);
				break;
			case TS_PLOT:
				if(testItem == null)
					return Status.CANCEL_STATUS;
				if(!(testItem instanceof TestCase))
					return Status.CANCEL_STATUS;
				PlotFactory.getInstance().loadSignals(plotObject, (TestCase)testItem, servletProgress);
			break;
			default:
				return Status.CANCEL_STATUS; 
			}
		} catch (Exception e) {
			// Any failure while loading becomes a cancel, not an error status, so the caller
			// cannot tell it apart from missing input.
			return Status.CANCEL_STATUS;
		}
		
		return Status.OK_STATUS;
	}
	
	

	
}
