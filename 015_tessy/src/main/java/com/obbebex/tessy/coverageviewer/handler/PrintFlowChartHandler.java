/*
 * Builds a flow chart report in a directory the user chooses. The last used directory is offered
 * in a dialog and stored again on OK. The chart is written there as an image, and a report job is
 * scheduled with the shell, the part title, the directory and the image file.
 */
package com.obbebex.tessy.coverageviewer.handler;

import com.obbebex.tessy.application.Activator;
import com.obbebex.tessy.coverageviewer.misc.GenerateFlowChartReportJob;
import com.obbebex.tessy.coverageviewer.views.CreateReportDialog;
import com.obbebex.tessy.coverageviewer.views.FlowAreaView;
import com.obbebex.ui.commons.UI;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Saves the flow chart of the active flow area view as an image and
 * schedules a job that generates a flow chart report from it.
 */
public class PrintFlowChartHandler extends AbstractHandler
{
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IWorkbenchPart part = HandlerUtil.getActivePart(event);
		// Only a FlowAreaView part is handled; any other active part makes the command a no-op.
		if(part instanceof FlowAreaView)
		{
			// The remembered report directory is loaded from the application properties as the
			// dialog's starting value.
			String dirname =Activator.getProperty("Test Report","DefaultReportDirectory");
		    
			CreateReportDialog crd = new CreateReportDialog(HandlerUtil.getActiveShell(event));
		    crd.setDirectory(dirname);
		    
		    int rc = crd.open();
		    // Only a confirmed dialog stores the chosen directory as the new default; cancelling
		    // returns before anything is written.
		    if(rc==Dialog.OK)
		    {
		      dirname = crd.getDirectory();
		      Activator.setProperty("Test Report","DefaultReportDirectory", dirname);
		    }
		    else return null;
		    
			try
			{
				// The image goes to tmpchart.png in the chosen directory, joined with a backslash;
				// the job receives the filename returned by saveChartAsImage.
				String filename=    ((FlowAreaView)part).getFlowChartPanel().saveChartAsImage(dirname+"\\tmpchart.png");
				File flowchartfile = new File(filename);
				String title = part.getTitle();
				
				GenerateFlowChartReportJob job = new GenerateFlowChartReportJob(HandlerUtil.getActiveShell(event), null, title, dirname, flowchartfile);
				
				// Marking the job as a user job lets the platform show its progress to the user.
				job.setUser(true);
				job.schedule();
			}
			catch(Throwable e)
			{
				IStatus status = new Status(IStatus.ERROR, "com.obbebex.tessy.application", "Error: " + e.getMessage());
				ErrorDialog.openError(UI.getShell(), "Generate Flow Chart Report", "Failed to create flow chart report.", status);
			}
		}
		return null;
	}
}
