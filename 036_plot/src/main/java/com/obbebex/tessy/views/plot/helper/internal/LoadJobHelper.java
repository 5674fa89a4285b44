/*
 * Loads plot signal data in a background Eclipse job, then redraws the signal, variables and plot
 * viewers on the UI thread. executeLoadJob cancels any earlier load and returns early when the
 * data is already valid for the chosen item. Otherwise it schedules a job that picks the test case
 * or step for the plot mode, hands loading to PlotFactory, and copies the servlet progress into
 * the Eclipse monitor from a helper thread. The current job and progress are kept in the single
 * shared instance.
 */
package com.obbebex.tessy.views.plot.helper.internal;

import com.obbebex.ite.remoting.webapp.servlet.progress.DefaultServletProgress;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.viewer.api.IRefreshable;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.progress.UIJob;

public class LoadJobHelper {
	private Job job;
	private IServletProgress progress;
	private static LoadJobHelper instance;
	private final static long MIN_SELECTION_INTERVAL = 250;

	/**
	 * Aborting the progress reaches the loader that reports through it, while cancel stops the
	 * Eclipse job; a job in state NONE, finished or never scheduled, needs neither.
	 */
	public void cancelLoadJob() {
		if (job == null || progress == null) {
			return;
		}
		int state = job.getState();
		switch (state) {
		case Job.WAITING:
		case Job.SLEEPING:
		case Job.RUNNING:
			progress.abort();
			job.cancel();
			break;
		case Job.NONE:
		default:
			break;
		}
	}

	public void executeLoadJob(final PlotObject plotObject,
			final TestItem<?> testItem, final IRefreshable signalViewer,
			final IRefreshable variablesViewer,
			final IRefreshable plotViewer,
			final ISelectionProvider testItemSelectionProvider) {

		// Together with the delayed schedule at the end, cancelling first means quick successive
		// selections leave only the last request to load.
		cancelLoadJob();

		if (plotObject == null || signalViewer == null) {
			return;
		}

		if (plotObject.isDataValid(testItem)) {
			return;
		}

		progress = new DefaultServletProgress();
		progress.setProgress(0);

		job = new Job("Load Plot Data") {
			// Captures this run's progress object, so a later executeLoadJob that replaces the
			// outer field does not redirect this job's loader or observer.
			private final IServletProgress progress = LoadJobHelper.this.progress;

			@Override
			protected IStatus run(final IProgressMonitor monitor) {

				Plot plot = plotObject.getPlot();
				if (plot == null) {
					return Status.CANCEL_STATUS;
				}

				// The total of 100 matches the progress scale the observer reads; it forwards only
				// differences, e.g. progress 30 then 45 gives worked(30) then worked(15).
				monitor.beginTask("Collecting Plot Data", 100);

				Thread progressObserver = new Thread(new Runnable() {
					public void run() {
						try {
							int progressValue = 0;

							// getState is the enclosing job's state, so the observer ends by
							// itself once the job leaves RUNNING, polling every 10 ms.
							while (getState() == Job.RUNNING) {

								if (monitor.isCanceled()) {
									System.err.println("Aborting progress"); //$NON-NLS-1$
									progress.abort();
									System.err.println("Progress aborted"); //$NON-NLS-1$
									return;
								}

								if (progress.getProgress() != progressValue) {
									monitor.worked(progress.getProgress()
											- progressValue);
									progressValue = progress.getProgress();
								}

								Thread.sleep(10);
							}
						} catch (InterruptedException e) {
							throw new RuntimeException(e);
						}
					}
				});

				progressObserver.start();

				PlotMode mode = plot.getMode();
				switch (mode) {
				case TC_PLOT: {
					PlotFactory.getInstance().loadSignals(plotObject, progress);
					break;
				}
				case TS_PLOT: {
					// The test case is the item itself or the parent of a test step; if missing or
					// not part of the plot, the first included test case under the root is used.
					TestCase testCase = null;
					if (testItem instanceof TestCase) {
						testCase = (TestCase) testItem;
					} else if (testItem instanceof TestStep) {
						TestStep testSetp = (TestStep) testItem;
						testCase = testSetp.getTestCase();
					}

					if (testCase == null
							|| TestItemHelper.isIncluded(testCase, plot) == false) {
						testCase = TestItemHelper.getFirstIncludedTestCase(
								plotObject.getRoot(), plot);
					}

					if (testCase == null
							|| PlotFactory.getInstance().loadSignals(
									plotObject, testCase, progress) == false) {
						plotObject.clearSignalObjects();

						return Status.CANCEL_STATUS;
					}

					break;
				}
				case ARRAY_PLOT: {
					// Array plots load one test step: the first step of a selected test case, the
					// selected step, or else the first included step under the root.
					TestStep testStep = null;

					if (testItem instanceof TestCase) {
						List<TestStep> testSteps = ((TestCase) testItem)
								.getTestStepList();
						if (testSteps != null && testSteps.size() > 0) {
							testStep = testSteps.get(0);
						}
					} else if (testItem instanceof TestStep) {
						testStep = (TestStep) testItem;
					}

					if (testStep == null
							|| TestItemHelper.isIncluded(testStep, plot) == false) {
						testStep = TestItemHelper.getFirstIncludedTestStep(
								plotObject.getRoot(), plot);
					}

					if (testStep == null
							|| PlotFactory.getInstance().loadSignals(
									plotObject, testStep, progress) == false) {
						plotObject.clearSignalObjects();

						return Status.CANCEL_STATUS;
					}

					break;
				}
				default: {
					plotObject.clearSignalObjects();
					break;
				}
				}

				// Viewers must be refreshed on the UI thread, so the refresh is posted as a UIJob;
				// scheduling it lets this job return without waiting for the drawing.
				UIJob refreshPlotViewerJob = new UIJob("Draw Plot") {

					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {
						signalViewer.refresh();
						variablesViewer.refresh();
						plotViewer.refresh();
						return Status.OK_STATUS;
					}
				};
				refreshPlotViewerJob.schedule(); // asynchronous

				return Status.OK_STATUS;
			}

		};
		job.schedule(MIN_SELECTION_INTERVAL);
	}

	public static LoadJobHelper getInstance() {
		if (instance == null) {
			instance = new LoadJobHelper();
		}
		return instance;
	}

}
