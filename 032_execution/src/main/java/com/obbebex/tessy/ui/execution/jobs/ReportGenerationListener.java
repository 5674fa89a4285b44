package com.obbebex.tessy.ui.execution.jobs;

import com.obbebex.tessy.execution.api.report.jobs.ReportJob;
import com.obbebex.tessy.execution.api.report.jobs.ReportJobListener;
import com.obbebex.ui.commons.helper.OpenFileHelper;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.IProgressConstants;
import org.eclipse.ui.progress.UIJob;

/**
 * Job listener to react to certain events fired on {@link ReportJob} objects.
 * <p/>
 * When a report has been generated, it is opened directly if the job runs in a dialog,
 * and an action to open it is attached to the job.
 */
public class ReportGenerationListener implements ReportJobListener {

    /**
     * Opens the generated report if the job runs in a dialog and attaches an action
     * to the job which opens the report.
     *
     * @param reportJob the report job which generated the report
     * @param reportFileOrDirectory the generated report file or directory
     */
    @Override
    public void reportGenerated(ReportJob reportJob, final File reportFileOrDirectory) {
        final Job job = reportJob.getJob();
        // The report opens at once only when the property is exactly Boolean true; absent or other
        // values skip it.
        final Object isModal = job.getProperty(IProgressConstants.PROPERTY_IN_DIALOG);
        if (isModal instanceof Boolean && ((Boolean) isModal) ) {
            openReport(reportFileOrDirectory);
        }
        
        // Keeps the finished job in the progress view so its open action stays available.
        job.setProperty(IProgressConstants.KEEP_PROPERTY, true);
        job.setProperty(IProgressConstants.ACTION_PROPERTY, new Action() {
            @Override
            public void run() {
                openReport(reportFileOrDirectory);
            }
        });
    }

    /**
     * Opens the report file or directory.
     *
     * @param reportFileOrDirectory the file or directory to be opened
     */
    private static void openReport(final File reportFileOrDirectory) {
        // A null result opens nothing; a path that is neither file nor directory is also ignored.
        if (reportFileOrDirectory == null) {
            return;
        }
        
        if (reportFileOrDirectory.isFile()) {
            // Files open in a UI job because this may be called off the UI thread; a failure
            // becomes an error status instead of an exception.
            final UIJob job = new UIJob(Display.getDefault(), "Open Report") {
                @Override
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    try {
                        OpenFileHelper.open(reportFileOrDirectory);
                        return Status.OK_STATUS;
                    } catch (Exception e) {
                        return new Status(IStatus.ERROR, "com.obbebex.tessy.ui.execution", e.getMessage());
                    }
                }
            };
            job.schedule();
        } else if (reportFileOrDirectory.isDirectory()) {
            // Directories are handed to the system program launcher.
            Program.launch(reportFileOrDirectory.getAbsolutePath());
        }
    }
}
