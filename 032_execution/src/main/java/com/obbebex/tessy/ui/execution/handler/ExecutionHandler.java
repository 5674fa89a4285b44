/*
 * Runs an execution command from the workbench: it asks about unsaved work, builds execution
 * settings from the document tree selection and stored preferences, may show a settings dialog,
 * checks requirement links, and then schedules Eclipse jobs for test execution and report
 * generation. safeExecute drives these steps in order, and any step may end the command by
 * returning null or false. Non-batch operations schedule their jobs directly. A batch test wraps
 * the same jobs in one parent job that runs them one after another under a shared progress
 * monitor. With breakpoints defined, the console and open editors are recorded before the run, and
 * after the job ends debug sessions are terminated, new editors and the debug perspective are
 * closed, and the console is restored.
 */
package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.birt.reporting.api.ReportGenerationService;
import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.TessyExecutionService;
import com.obbebex.tessy.execution.api.report.TessyReportService;
import com.obbebex.tessy.model.common.api.InstrumentationType;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.services.common.ProgressAdapter;
import com.obbebex.tessy.services.common.TessyTreeItemSchedulingRule;
import com.obbebex.tessy.ui.commons.service.TessySaveService;
import com.obbebex.tessy.ui.execution.ExecutionDialog;
import com.obbebex.tessy.ui.execution.ExecutionOperation;
import com.obbebex.tessy.ui.execution.ExecutionValidator;
import com.obbebex.tessy.ui.execution.preferences.ExecutionPreferences;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.handler.SafeHandler;
import com.obbebex.ui.icons.common.Icon;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.progress.IProgressConstants;

/**
 * Abstract base class for execution commands. Subclasses need to provide the
 * corresponding {@link ExecutionOperation}.
 *
 */
public abstract class ExecutionHandler extends SafeHandler {

	private final PreferenceService preferences = Services.require ( PreferenceService.class );
	private final TessyExecutionService executionService = Services.require ( TessyExecutionService.class );
	private final TessySaveService saveService = Services.require ( TessySaveService.class );
	/**
	 * Set anew by every safeExecute call and used later by dialogs and by the debug cleanup thread
	 * for its display.
	 */
	private Shell shell;
	/**
	 * Recorded by beforeExecuteInDebugMode and read by PostDebugCleanup once the job ends, so a
	 * later debug run overwrites what an earlier one recorded.
	 */
	private IConsole console;
	/**
	 * Holds the tooltip texts of editor inputs that were open before a debug run; the cleanup
	 * keeps editors whose tooltip is in this list and closes the rest.
	 */
	private List<String> openEditors = new ArrayList<String> ();
	/**
	 * True only while safeExecute runs; jobs are scheduled asynchronously, so the flag clears once
	 * scheduling ends, not when the jobs finish.
	 */
	private boolean isExecuting;

	/**
	 * The operation chosen here decides which selection handling, preferences, validation and
	 * report templates apply.
	 */
	protected abstract ExecutionOperation getOperation ();

	@SuppressWarnings ( "unused" )
	protected boolean showDialog () {
		return false;
	}

	/**
	 * Steps run in a fixed order: save query, settings, preconditions, prepareExecute, doExecute;
	 * a false or null from any of them ends the command quietly, and the finally block clears the
	 * guard on every exit path.
	 */
	@Override
	public final void safeExecute ( ExecutionEvent event ) {
		if ( isExecuting ) {
			return;
		}
		try {
			isExecuting = true;

			// the window's shell: the active shell can still be a dialog closed since (disposed)
			shell = HandlerUtil.getActiveWorkbenchWindow ( event ).getShell ();

			// If the save query returns false, the command stops before any settings are built.
			if ( !saveService.querySave ( null, true, false, true ) ) {
				return;
			}

			final ExecutionOperation operation = getOperation ();

			// Null means the dialog was cancelled or an error was already shown to the user.
			final ExecutionSettings settings = getExecutionSettings ( operation );
			if ( settings == null ) {
				return;
			}

			if ( !checkPreconditions ( settings, operation ) ) {
				return;
			}

			// Hook for subclasses, which see the final settings just before the jobs are created.
			prepareExecute ( settings );
			doExecute ( settings, operation );
		} finally {
			isExecuting = false;
		}
	}

	/**
	 * Builds settings from the selection and preferences. For operations other than
	 * DEFINE_BATCH_TEST, settings that validate are returned without a dialog unless showDialog is
	 * true, and an ERROR status is shown before returning null. In every other case the report
	 * parameters are read and ExecutionDialog opens, and null is returned on cancel or failure.
	 */
	private ExecutionSettings getExecutionSettings ( final ExecutionOperation operation ) {
		final ExecutionSettings settings = executionService.createExecutionSettings ();

		BusyIndicator.showWhile (
				shell.getDisplay (),
				new Runnable () {
					@Override
					public void run () {
						// Elements are all selected tree items; the test runs are read separately
						// so they can be grouped per test object.
						List<TessyTreeItem> elements = UI.getSelectedElements ( "com.obbebex.tessy.views.DocumentTreeView", TessyTreeItem.class );
						final List<TestRun> testRuns = UI.getSelectedElements ( "com.obbebex.tessy.views.DocumentTreeView", TestRun.class, false );
						Map<TestObject, List<TestRun>> testRunsPerTestObject = new HashMap<TestObject, List<TestRun>> ();
						// Example: selecting runs r1 and r2 of test object T adds T to the
						// elements for each run and maps T to [r1, r2]. For other operations the
						// map stays empty and no test runs are set.
						if ( operation == ExecutionOperation.GENERATE_TEST_REPORT ) {
							// Ensure the test objects are always part of the operation elements and create the test run
							// maps
							for ( TestRun testRun : testRuns ) {
								TestObject testObject = testRun.getTestObject ();
								elements.add ( testObject );
								List<TestRun> testRunList = testRunsPerTestObject.get ( testObject );
								if ( testRunList == null ) {
									testRunList = new ArrayList<TestRun> ();
									testRunsPerTestObject.put ( testObject, testRunList );
								}
								testRunList.add ( testRun );
							}
						}
						settings.setElements ( elements );

						for ( Map.Entry<TestObject, List<TestRun>> entry : testRunsPerTestObject.entrySet () ) {
							settings.setTestRuns ( entry.getKey (), entry.getValue () );
						}

						// Stored preferences for this operation are applied on top of the
						// selection-based settings.
						ExecutionPreferences.apply ( settings, operation );

						// For test execution and batch definition, the recommended execution
						// settings are applied first, and the instrumentation preference then
						// adjusts them.
						if ( operation == ExecutionOperation.DEFINE_BATCH_TEST || operation == ExecutionOperation.EXECUTE_TEST ) {
							executionService.applyRecommendedTestExecutionSettings ( settings );
							String instrumentationPreferences = preferences.getString ( "execution.rememberInstrumentation" );
							// The default instrumentation is used unless the preference is
							// "lastExecution" or the subclass shows the dialog.
							if ( !showDialog () && !"lastExecution".equals ( instrumentationPreferences ) ) {
								settings.setUseDefaultInstrumentation ( true );
							}
							// With "perTestObject", each test object uses its own default
							// coverage. When exactly one test object is involved, its
							// instrumentation type is also taken from that object's execution
							// state.
							if ( "perTestObject".equals ( instrumentationPreferences ) ) {
								settings.setUseDefaultCoveragePerTestObject ( true );
								List<TestObject> testObjects = settings.getTestObjects ();
								if ( testObjects.size () == 1 ) {
									TestObject testObject = testObjects.get ( 0 );
									InstrumentationType instrumentationType = InstrumentationType.getInstrumentationType ( testObject.getTestExceutionState () );
									settings.setInstrumentationType ( instrumentationType );
								}
							}
						}
					}
				}
				);

		// Batch definition skips validation here and always goes to the dialog.
		if ( operation != ExecutionOperation.DEFINE_BATCH_TEST ) {
			IStatus status = new ExecutionValidator ( settings ).validate ();
			if ( status.isOK () && !showDialog () ) {
				// Valid settings are used directly without opening the dialog
				return settings;
			}
			// Warnings and infos fall through to the dialog so they can be seen and adjusted; only
			// errors end the command here.
			if ( status.getSeverity () == IStatus.ERROR ) {
				MessageDialog.openError ( shell, operation.getTitle (), status.getMessage () );
				return null;
			}
		}

		// Each list is filled only for the operations whose template it concerns; for example,
		// GENERATE_TEST_REPORT fills only the test details list, while DEFINE_BATCH_TEST fills all
		// three.
		final List<ReportOption> testOverviewReportOptions = new ArrayList<ReportOption> ();
		final List<ReportOption> testDetailsReportOptions = new ArrayList<ReportOption> ();
		final List<ReportOption> coverageReportOptions = new ArrayList<ReportOption> ();
		try {
			BusyIndicator.showWhile (
					shell.getDisplay (),
					new Runnable () {
						@Override
						public void run () {
							ReportGenerationService reportService = Services.require ( ReportGenerationService.class );
							if ( operation == ExecutionOperation.DEFINE_BATCH_TEST || operation == ExecutionOperation.GENERATE_BATCH_REPORT ) {
								testOverviewReportOptions.addAll ( reportService.getOptionalReportParameters ( settings.getTestOverviewReportTemplate () ) );
							}
							if ( operation == ExecutionOperation.DEFINE_BATCH_TEST || operation == ExecutionOperation.GENERATE_TEST_REPORT ) {
								testDetailsReportOptions.addAll ( reportService.getOptionalReportParameters ( settings.getTestDetailsReportTemplate () ) );
							}
							if ( operation == ExecutionOperation.DEFINE_BATCH_TEST
									|| operation == ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT
									|| operation == ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT ) {
								coverageReportOptions.addAll ( reportService.getOptionalReportParameters ( settings.getCoverageReportTemplate () ) );
							}
						}
					}
					);
		} catch ( RuntimeException ex ) {
			// A runtime failure while reading template parameters is reported and cancels the
			// command before the dialog opens.
			MessageDialog.openError ( shell, operation.getTitle (), "Unable to get report parameters: " + ex.getMessage () );
			return null;
		}

		ExecutionDialog dialog = new ExecutionDialog ( shell, operation, settings, testOverviewReportOptions, testDetailsReportOptions,
				coverageReportOptions, coverageReportOptions );

		// Any result other than OK cancels, so settings are returned only after the dialog is
		// confirmed.
		if ( dialog.open () != Dialog.OK ) {
			return null;
		}

		// Batch test settings are not saved to the preferences
		if ( !dialog.isBatchTest () ) {
			ExecutionPreferences.save ( settings, operation );
		}

		return settings;
	}

	/**
	 * Only matters when a test is executed; report-only settings pass at once. Uncommitted
	 * requirement links block with an error. Suspicious modules and test objects lead to a
	 * question: yes updates their links and continues, while no, cancel or a failed update stops
	 * the command.
	 */
	private boolean checkPreconditions ( ExecutionSettings settings, ExecutionOperation operation ) {
		if ( !settings.getExecuteTest () ) {
			return true;
		}

		List<String> uncommittedRequirements = getUncommittedRequirements ( settings );
		if ( !uncommittedRequirements.isEmpty () ) {
			int size = uncommittedRequirements.size ();
			String message;
			if ( size > 1 ) {
				message = "The following requirements are modified, please commit them before executing a test.\n\n";
			} else {
				message = "The following requirement is modified, please commit it before executing a test.\n\n";
			}
			int index = 1;
			for ( String requirement : uncommittedRequirements ) {
				// At most 19 entries are listed, and the 20th slot shows how many remain; with 25
				// requirements, 19 are listed and then "[6 more]", since 25 - (20 - 1) = 6.
				if ( index == 20 ) {
					message += String.format ( "   ...\n   [%d more]", size - ( index - 1 ) );
					break;
				}
				message += "   " + requirement + "\n";
				index++;
			}
			message += "\n";

			MessageDialog.openError ( shell, operation.getTitle (), message );
			return false;
		}

		List<TessyObject<?>> suspiciousElements = getSuspiciousElements ( settings );
		if ( !suspiciousElements.isEmpty () ) {
			int size = suspiciousElements.size ();
			String message;
			if ( size > 1 ) {
				message = "The following elements are suspicious.\nWould you like to update the requirement links?\n\n";
			} else {
				message = "The following element is suspicious.\nWould you like to update the requirement links?\n\n";
			}
			int index = 1;
			for ( TessyObject<?> element : suspiciousElements ) {
				if ( index == 20 ) {
					message += String.format ( "   ...\n   [%d more]", size - ( index - 1 ) );
					break;
				}
				// Elements that are Modules are labelled "Module"; everything else is labelled
				// "Test Object".
				message += String.format ( "   %s `%s`\n", element instanceof Module ? "Module" : "Test Object", element.getName () );
				index++;
			}
			message += "\n";

			if ( MessageDialog.openQuestion ( shell, operation.getTitle (), message ) ) {
				try {
					// busyCursorWhile runs the update with a progress monitor; a cancel surfaces
					// as InterruptedException and stops the command below.
					PlatformUI.getWorkbench ().getProgressService ().busyCursorWhile (
							new IRunnableWithProgress () {
								@Override
								public void run ( IProgressMonitor monitor ) throws InvocationTargetException, InterruptedException {
									try {
										monitor.beginTask ( "Updating Requirement Links...", suspiciousElements.size () );
										for ( TessyObject<?> element : suspiciousElements ) {
											// Cancellation is checked before each element, so
											// links already updated stay updated.
											if ( monitor.isCanceled () ) {
												throw new InterruptedException ();
											}
											// Elements that are neither Module nor TestObject are
											// not updated but still count one unit of work.
											if ( element instanceof Module ) {
												( (Module) element ).updateAllLinks ();
											} else if ( element instanceof TestObject ) {
												( (TestObject) element ).updateAllLinks ();
											}
											monitor.worked ( 1 );
										}
									} finally {
										monitor.done ();
									}
								}
							}
							);
				} catch ( InvocationTargetException e ) {
					// A failure inside the update is shown with the message of the exception
					// wrapped by InvocationTargetException.
					MessageDialog.openError ( shell, "Update Requirement Links", e.getTargetException ().getMessage () );
					return false;
				} catch ( InterruptedException e ) {
					return false;
				}
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Collects suspicious modules first and then suspicious test objects, each in the order the
	 * settings return them.
	 */
	private List<TessyObject<?>> getSuspiciousElements ( ExecutionSettings settings ) {
		List<TessyObject<?>> result = new ArrayList<TessyObject<?>> ();

		for ( Module module : settings.getModules () ) {
			if ( module.isSuspicious () ) {
				result.add ( module );
			}
		}
		for ( TestObject testObject : settings.getTestObjects () ) {
			if ( testObject.isSuspicious () ) {
				result.add ( testObject );
			}
		}

		return result;
	}

	/**
	 * Merges the uncommitted link names of all modules and then all test objects, keeping
	 * first-seen order and skipping null lists; module [A, B] and test object [B, C] give [A, B,
	 * C].
	 */
	private List<String> getUncommittedRequirements ( ExecutionSettings settings ) {
		// Avoid duplicate entries
		Set<String> result = new LinkedHashSet<String> ();

		for ( Module module : settings.getModules () ) {
			List<String> uncommittedRequirementLinks = module.getUncommittedRequirementLinks ();
			if ( uncommittedRequirementLinks != null ) {
				result.addAll ( uncommittedRequirementLinks );
			}
		}
		for ( TestObject testObject : settings.getTestObjects () ) {
			List<String> uncommittedRequirementLinks = testObject.getUncommittedRequirementLinks ();
			if ( uncommittedRequirementLinks != null ) {
				result.addAll ( uncommittedRequirementLinks );
			}
		}

		return new ArrayList<String> ( result );
	}

	/**
	 * Does nothing by default.
	 */
	protected void prepareExecute ( ExecutionSettings settings ) {
		// Subclasses may override
	}

	/**
	 * Records the console shown in the console view and the tooltip texts of open editor inputs,
	 * for PostDebugCleanup to use later. It reads workbench state, so createJobs runs it through
	 * syncExec on the display thread.
	 */
	private void beforeExecuteInDebugMode () {
		IWorkbenchPage activePage = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ().getActivePage ();
		IViewReference[] viewReferences = activePage.getViewReferences ();
		// Cleared first so that a console from an earlier run is not restored when no console view
		// is open now.
		console = null;
		if ( viewReferences != null ) {
			for ( IViewReference viewReference : viewReferences ) {
				if ( "org.eclipse.ui.console.ConsoleView".equals ( viewReference.getId () ) ) {
					IConsoleView consoleView = (IConsoleView) viewReference.getView ( true );
					if ( consoleView != null ) {
						console = consoleView.getConsole ();
					}
				}
			}
		}

		// Cleared so only editors open before this run are kept by the cleanup.
		openEditors.clear ();
		IEditorReference[] editorReferences = activePage.getEditorReferences ();
		try {
			for ( IEditorReference editorReference : editorReferences ) {
				String editorPath = editorReference.getEditorInput ().getToolTipText ();
				openEditors.add ( editorPath );
			}
		} catch ( PartInitException e ) {
			e.printStackTrace ();
		}
	}

	/**
	 * Outside a batch, each job is scheduled on its own. A batch test instead schedules one parent
	 * job that creates and runs the same jobs in sequence.
	 */
	private void doExecute ( final ExecutionSettings settings, final ExecutionOperation operation ) {
		if ( settings == null ) {
			return;
		}

		final boolean isBatchTest = ( operation == ExecutionOperation.DEFINE_BATCH_TEST );
		// Debug mode means executing with breakpoints; the jobs are then not marked as user jobs.
		final boolean isDebugMode = ( settings.getExecuteTest () && settings.getDefineBreakpoint () );

		if ( !isBatchTest ) {
			List<Job> jobs = createJobs ( settings, null, null );
			for ( Job job : jobs ) {
				// Overrides the user flag that createJobs set, so debug runs are not user jobs.
				job.setUser ( !isDebugMode );
				job.schedule ();
			}
			return;
		}

		// It's a batch test
		Job batchJob = new Job ( "Execute Batch Operation" ) {
			@Override
			public boolean belongsTo ( Object family ) {
				// The family the "Terminate All" command cancels batch operations by.
				return "TESSY Batch Test Execution".equals ( family );
			}

			// Total work is 100 when any report is generated and 50 otherwise, since createJobs
			// gives execution and reports a 50-unit child each.
			@Override
			protected IStatus run ( IProgressMonitor monitor ) {
				boolean generateReport = settings.getGenerateBatchReport () || settings.getGenerateTestReport () || settings.getGeneratePlanningCoverageReport ()
				                                || settings.getGenerateExecutionCoverageReport ();
				ProgressAdapter progress = ProgressAdapter.newInstance ();
				progress.adapt ( monitor );
				progress.beginTask ( "Executing Batch Operation...", generateReport ? 100 : 50 );
				try {
					// Children are created with this job as parent, so they are not user jobs and
					// debug cleanup waits for the whole batch.
					List<Job> jobs = createJobs ( settings, this, progress );
					int jobCount = jobs.size ();

					if ( jobCount == 0 ) {
						return Status.OK_STATUS;
					}

					// Jobs run strictly one after another: each is scheduled and joined before the
					// next, with cancellation checked in between.
					for ( final Job job : jobs ) {
						if ( progress.isCanceled () ) {
							return Status.CANCEL_STATUS;
						}
						final Job currentJob = job;

						currentJob.schedule ();
						// join blocks this thread, so a watcher thread polls every 100 ms while
						// the child is not NONE and cancels it once the batch progress is
						// cancelled.
						new Thread ( new Runnable () {
							@Override
							public void run () {
								while ( currentJob.getState () != Job.NONE ) {
									if ( progress.isCanceled () ) {
										currentJob.cancel ();
										break;
									}
									try {
										Thread.sleep ( 100 );
									} catch ( InterruptedException e ) {
										break;
									}
								}
							}
						} ).start ();
						currentJob.join ();
					}
					return Status.OK_STATUS;
				} catch ( InterruptedException e ) {
					// An interrupted join ends the batch as cancelled.
					return Status.CANCEL_STATUS;
				} finally {
					// Runs on every exit path, including the early return when no jobs were
					// created.
					progress.done ();
				}
			}
		};
		batchJob.setProperty ( IProgressConstants.ICON_PROPERTY, Icon.GEARS_EXECUTE.getImageDescriptor () );
		batchJob.setUser ( !isDebugMode );
		batchJob.schedule ();
	}

	/**
	 * Returns at most one execution job, followed by the report jobs. With a progress adapter,
	 * each of the two parts takes a 50-unit child of it. A null parentJob means the jobs run
	 * standalone as user jobs.
	 */
	private List<Job> createJobs ( final ExecutionSettings settings, final Job parentJob, final ProgressAdapter progress ) {
		List<Job> jobs = new ArrayList<Job> ();
		List<TessyTreeItem> elements = settings.getElements ();

		// 1. Execution job
		if ( settings.getExecuteTest () ) {
			if ( settings.getDefineBreakpoint () ) {
				// Workbench state is only reachable on the UI thread; batch jobs call this from a worker.
				PlatformUI.getWorkbench ().getDisplay ().syncExec ( new Runnable () {
					@Override
					public void run () {
						beforeExecuteInDebugMode ();
					}
				} );
			}
			// The execution child is only taken when a test is executed, so report-only batches
			// use just the report child.
			final Job executionJob = executionService.createTestExecutionJob ( settings, ( progress == null ? null : progress.newChild ( 50 ) ) );
			// The scheduling rule built from the elements lets the job manager keep this job from
			// running alongside jobs whose rules conflict with it.
			executionJob.setRule ( new TessyTreeItemSchedulingRule ( elements ) );
			executionJob.setProperty ( IProgressConstants.ICON_PROPERTY, Icon.EXECUTE.getImageDescriptor () );
			// Created before the job runs, so it captures the test object selected now.
			final TestProjectSelectionListener testProjectSelectionListener = new TestProjectSelectionListener ( settings );
			executionJob.addJobChangeListener ( new JobChangeAdapter () {
				// When the job finishes, the tree selection is restored on the UI thread and the
				// debug cleanup is started. The console view is shown on error if the preference
				// is set.
				@Override
				public void done ( IJobChangeEvent event ) {
					UI.asyncExec ( new Runnable () {
						@Override
						public void run () {
							testProjectSelectionListener.restoreSelection ();
						}
					} );
					if ( settings.getDefineBreakpoint () ) {
						// In a batch the cleanup waits for the parent job, so the remaining jobs
						// end before editors and the perspective are closed.
						afterExecuteInDebugMode ( parentJob == null ? executionJob : parentJob );
					}

					if ( preferences.getBoolean ( "execution.showConsoleOnError" ) && event.getResult ().getSeverity () == IStatus.ERROR ) {
						PlatformUI.getWorkbench ().getDisplay ().asyncExec (
								new Runnable () {
									@Override
									public void run () {
										UI.showView ( "org.eclipse.ui.console.ConsoleView" );
									}
								}
								);
					}
				}
			} );
			jobs.add ( executionJob );
		}

		// 2. Report jobs
		jobs.addAll ( Services.require ( TessyReportService.class ).createReportJobs ( settings, ( progress == null ? null : progress.newChild ( 50 ) ) ) );

		// Set user mode
		for ( Job job : jobs ) {
			// Standalone jobs are user jobs, and children of a batch job are not.
			job.setUser ( parentJob == null );
		}

		return jobs;
	}

	/**
	 * The cleanup runs on its own thread because it joins the job, which would block the
	 * job-change callback that calls it.
	 */
	private void afterExecuteInDebugMode ( Job job ) {
		new Thread ( new PostDebugCleanup ( shell.getDisplay (), job ) ).start ();

	}

	/**
	 * Waits for the job and then, on the UI thread, terminates debug sessions, closes editors that
	 * were not open before the run, closes the Debug perspective, and shows the recorded console
	 * again.
	 */
	private class PostDebugCleanup implements Runnable {
		private final Display display;
		private final Job job;

		PostDebugCleanup ( Display display, Job job ) {
			this.display = display;
			this.job = job;
		}

		@Override
		public void run () {
			try {
				job.join ();
			} catch ( InterruptedException ex ) {
				// ignore
			}

			display.asyncExec ( new Runnable () {
				@Override
				public void run () {
					IWorkbenchPage activePage = PlatformUI.getWorkbench ().getActiveWorkbenchWindow ().getActivePage ();

					IHandlerService handlerService = PlatformUI.getWorkbench ().getService ( IHandlerService.class );
					try {
						// Terminate runs again until it returns null; any exception, such as the
						// command no longer being enabled, ends the loop silently.
						while ( handlerService.executeCommand ( "org.eclipse.debug.ui.commands.Terminate", null ) != null ) {
							;
						}
					} catch ( Throwable t ) {

					}

					// close editors
					IEditorReference[] editorReferences = activePage.getEditorReferences ();
					if ( openEditors != null && editorReferences != null ) {
						try {
							for ( IEditorReference editorReference : editorReferences ) {
								String openEditor = editorReference.getEditorInput ().getToolTipText ();

								// Editors open before the run are kept; with A and B open before
								// and A, B and C after, only C is closed, without saving.
								if ( openEditors.contains ( openEditor ) ) {
									continue;
								}

								IEditorPart editor = editorReference.getEditor ( false );
								activePage.closeEditor ( editor, false );
							}
						} catch ( PartInitException e ) {
							e.printStackTrace ();
						}
					}

					// close debug perspective
					{
						IPerspectiveDescriptor[] perspectives = activePage.getOpenPerspectives ();
						for ( IPerspectiveDescriptor perspective : perspectives ) {
							if ( perspective.getId ().equals ( "org.eclipse.debug.ui.DebugPerspective" ) ) {
								// The active perspective's state is saved, and the debug
								// perspective is then closed without a save prompt.
								activePage.savePerspective ();
								activePage.closePerspective ( perspective, false, false );
							}
						}
					}

					// restore the previously displayed console
					IViewReference[] viewReferences = activePage.getViewReferences ();
					if ( viewReferences != null ) {
						for ( IViewReference viewReference : viewReferences ) {
							if ( "org.eclipse.ui.console.ConsoleView".equals ( viewReference.getId () ) ) {
								IConsoleView consoleView = (IConsoleView) viewReference.getView ( true );
								// The view is switched only when a console was recorded before the
								// run.
								if ( consoleView != null && console != null ) {
									consoleView.display ( console );
								}
							}
						}
					}
				}
			} );
		}
	}

	/**
	 * Restores the selection only when exactly one test object is executed and it is the one
	 * selected at the start. It listens to post-selection events in the document tree and gives up
	 * once the user selects something else.
	 */
	private static class TestProjectSelectionListener implements ISelectionListener {

		private final TestObject testObject;
		private boolean doRestoreSelection;

		public TestProjectSelectionListener ( ExecutionSettings settings ) {
			testObject = UI.getSelectedElement ( "com.obbebex.tessy.views.DocumentTreeView", TestObject.class );
			List<TestObject> testObjects = settings.getTestObjects ();
			if ( testObjects.size () == 1 && testObjects.get ( 0 ).equals ( testObject ) ) {
				// The test object of the execution should be selected at the end of the job.
				doRestoreSelection = true;
			} else {
				// Otherwise, no test object or more than one is involved. Nothing to restore.
				doRestoreSelection = false;
			}
			if ( doRestoreSelection ) {
				UI.addPostSelectionListener ( "com.obbebex.tessy.views.DocumentTreeView", this );
			}
		}

		@Override
		public void selectionChanged ( IWorkbenchPart part, ISelection selection ) {
			// Ignore empty selections
			if ( selection.isEmpty () ) {
				return;
			}

			// Allow this test object or its module to be selected.
			TessyObject<?> tessyObject = UI.getSelectedElement ( selection, TessyObject.class );
			// Selecting the test object itself or its module keeps the restore active; any other
			// selection turns it off for good.
			if ( !testObject.equals ( tessyObject ) && !testObject.getModule ().equals ( tessyObject ) ) {
				// Something else than this test object or its module got selected. Don't restore, as this
				// might be a surprise for the user, and remove the listener.
				doRestoreSelection = false;
				// Removal is posted to the UI thread rather than done inside the callback.
				UI.asyncExec ( new Runnable () {
					@Override
					public void run () {
						UI.removePostSelectionListener ( "com.obbebex.tessy.views.DocumentTreeView", TestProjectSelectionListener.this );
					}
				} );
				return;
			}
		}

		/**
		 * Must be called from UI thread.
		 */
		public void restoreSelection () {
			// Nothing happens if the restore was turned off, the tree viewer is not found, or the
			// module's analysis failed.
			if ( !doRestoreSelection ) {
				return;
			}

			TreeViewer viewer = UI.getViewer ( "com.obbebex.tessy.views.DocumentTreeView", TreeViewer.class );
			if ( viewer == null ) {
				return;
			}

			Module module = testObject.getModule ();

			// Nothing to select if the module's analysis failed
			if ( module.getModuleState ().contains ( ModuleState.ANALYZE_FAILED ) ) {
				return;
			}

			// The module is expanded so the test object's tree item exists before it is selected.
			viewer.setExpandedState ( module, true );
			viewer.setSelection ( new StructuredSelection ( testObject ) );
		}
	}
}
