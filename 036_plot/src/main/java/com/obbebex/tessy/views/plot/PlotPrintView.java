/*
 * Print-only variant of the plot view: it builds just a signal viewer, makes the listener, init,
 * drag-drop, save and dirty hooks no-ops, and hands that viewer to a print job for a test run.
 */
package com.obbebex.tessy.views.plot;

import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.views.plot.print.PrintJobItem;
import com.obbebex.tessy.views.plot.viewer.api.IViewProvider;
import com.obbebex.tessy.views.plot.viewer.signal.SignalViewer;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

public class PlotPrintView extends PlotView {

    public static final String ID = "com.obbebex.tessy.views.plot.PlotPrintView";
    
    @Override
    protected void createViewers()
    {
    	// Only the signal viewer is built, so plotViewer, variablesViewer and
    	// viewModelInputProvider stay null; the empty overrides below keep the base class from
    	// using them.
    	createSignalViewer();
    }
    
	@Override
    protected void createSignalViewer()
    {
	    signalViewer = new SignalViewer(parent, SWT.NONE);
	    GridData gridData = new GridData(GridData.FILL_BOTH);
	    // Spans all five columns of the base GridLayout, since this view has no list column.
	    gridData.horizontalSpan = 5;
	    signalViewer.setLayoutData(gridData);
	    
	    signalViewer.setBackground(white);
    }
	
	@Override
	public void registerListeners(IViewProvider source) {
		
	}
	
	@Override
	public void init() {
		
	}
	
	@Override
	protected void createDragDropSupport() {
		
	}
	
	@Override
	protected void createSaveService() {
		
	}
		
	@Override
	protected ISelectionProvider getSelectionProvider(String viewId) {
		return null;
	}
	
	@Override
	public void setModified(boolean dirty)
	{

	}
	
	public Job getPrintJob(TestRun testRun, String path)
	{
		// A null test run yields no job; otherwise the job renders through this view's signal
		// viewer.
		if (testRun == null)
		{
			return null;
		}
		return new PrintJobItem(testRun.getTestObject(), testRun, path, signalViewer);
	}
	
}
