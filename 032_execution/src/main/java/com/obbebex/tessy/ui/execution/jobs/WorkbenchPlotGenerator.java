/*
 * Renders plot images for test runs through a plot view in the workbench that is kept in an
 * off-screen window. Callers call initialize first, then generatePlots for each test run, and
 * close at the end. initialize and generatePlots block the calling thread until their job finishes
 * and return that job's status. The view, its shell and the initialized flag are set on the UI
 * thread and read from the calling thread.
 */
package com.obbebex.tessy.ui.execution.jobs;

import com.obbebex.tessy.execution.api.report.jobs.PlotGenerator;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.views.plot.PlotPrintView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.UIJob;

/**
 * Implementation of {@link PlotGenerator} used to generate the plots in the workbench of TESSY.
 */
public class WorkbenchPlotGenerator implements PlotGenerator {
    /**
     * Size of the detached plot window and thus of the generated images: 1000 pixels wide, 500
     * high.
     */
    private static final Point PLOT_IMAGE_SIZE = new Point(1000, 500);
    
    private PlotPrintView plotView;
    private Shell plotShell;
    /**
     * Volatile because it is written inside the UI job and read by the thread that calls
     * generatePlots.
     */
    private volatile boolean initialized;

    /**
     * @see PlotGenerator#initialize()
     */
    @Override
    public IStatus initialize() {
        final Job showPlotViewJob = new UIJob(Display.getDefault(), "Prepare Plot Images") {
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor) {
                // A second initialize returns an error status instead of opening another view.
                if (initialized) {
                    return new Status(IStatus.ERROR, "com.obbebex.tessy.ui.execution",
                            "Plot generator has already been initialized.");
                }
                try {
                    final IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

                    // create the plot view
                    plotView = (PlotPrintView) activePage.showView("com.obbebex.tessy.views.PlotPrintView", null,
                            IWorkbenchPage.VIEW_CREATE);

                    // detach the view so that the plot view shell is created as a normal window
                    MPart part = plotView.getViewSite().getService(MPart.class);
                    // The part is detached into its own window at -9999,-9999 with the plot size,
                    // out of sight of the user.
                    plotView.getViewSite().getService(EModelService.class).detach(part, -9999, -9999, PLOT_IMAGE_SIZE.x, PLOT_IMAGE_SIZE.y);

                    plotShell = ((Control) part.getWidget()).getShell();

                    // set a default size for the generated images
                    plotShell.setSize(PLOT_IMAGE_SIZE);

                    // and move the window outside of the visible area
                    plotShell.setLocation(-9999, -9999);

                    // finally mark the plot generator as initialized
                    initialized = true;
                    return Status.OK_STATUS;
                } catch (PartInitException e) {
                    // If the view cannot be opened, initialized stays false, so later
                    // generatePlots calls return an error.
                    return new Status(IStatus.ERROR, "com.obbebex.tessy.ui.execution", e.getMessage());
                }
            }
        };
        showPlotViewJob.schedule();
        try {
            // join makes initialize synchronous; if the waiting thread is interrupted the caller
            // gets CANCEL_STATUS, while the UI job itself is not cancelled.
            showPlotViewJob.join();
        } catch (InterruptedException e) {
            return Status.CANCEL_STATUS;
        }
        // The job result is the status returned by runInUIThread, either OK or an error.
        return showPlotViewJob.getResult();
    }

    /**
     * @see PlotGenerator#generatePlots(TestRun, String)
     */
    @Override
    public IStatus generatePlots(TestRun testRun, String location) {
        if (!initialized) {
            return new Status(IStatus.ERROR, "com.obbebex.tessy.ui.execution",
                    "Unable to generate plots - plot generator has not been initialized.");
        }
        Job imageJob = plotView.getPrintJob(testRun, location);
        // A null print job counts as success and nothing is scheduled.
        if (imageJob == null) {
            return Status.OK_STATUS;
        }
        imageJob.schedule();
        try {
            imageJob.join();
        } catch (InterruptedException e) {
            return Status.CANCEL_STATUS;
        }
        return imageJob.getResult();
    }

    /**
     * Closes the plot shell.
     */
    @Override
    public void close() {
        if (plotShell != null && !plotShell.isDisposed()) {
            // Closing is posted to the shell's display thread without waiting; the disposal check
            // is repeated there because the shell can be disposed before the runnable runs.
            plotShell.getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    if (!plotShell.isDisposed()) {
                        plotShell.close();
                    }
                }
            });
        }
    }
}
