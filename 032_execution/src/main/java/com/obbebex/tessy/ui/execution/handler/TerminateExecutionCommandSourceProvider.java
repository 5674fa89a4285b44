/*
 * Keeps two command-enablement variables in step with test execution jobs by listening to the
 * global job manager. Whenever any job starts running or finishes, it schedules a UI-thread check
 * of the jobs in the "TESSY Test Execution" family. Both variables become true when at least one
 * of those jobs is RUNNING and false otherwise, so they always carry the same value. Each value is
 * stored in currentState before it is announced, so getCurrentState returns a copy matching the
 * last announcement.
 */
package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.ui.commons.UI;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;
import org.eclipse.ui.services.IServiceLocator;

/**
 * This class is responsible for updating the values of:
 * <ul>
 *   <li> <code>com.obbebex.tessy.ui.execution.enableTerminate</code>
 *   <li> <code>com.obbebex.tessy.ui.execution.enableTerminateAll</code>
 * </ul>
 */
public class TerminateExecutionCommandSourceProvider extends AbstractSourceProvider implements IJobChangeListener {

	private static final String ENABLE_TERMINATE = "com.obbebex.tessy.ui.execution.enableTerminate";
	private static final String ENABLE_TERMINATE_ALL = "com.obbebex.tessy.ui.execution.enableTerminateAll";
	
	private final Map<String, Boolean> currentState = new HashMap<String, Boolean>();
	
	@Override
	public void initialize(IServiceLocator locator) {
		super.initialize(locator);
		// The listener receives changes of every job, not only execution jobs; the family filter
		// is applied later in updateSources.
		Job.getJobManager().addJobChangeListener(this);
	}

	@Override
	public void dispose() {
		Job.getJobManager().removeJobChangeListener(this);
	}
	
	@Override
	public Map getCurrentState() {
		return new HashMap<String, Boolean>(currentState);
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[] { ENABLE_TERMINATE, ENABLE_TERMINATE_ALL };
	}

	@Override
	public void running(IJobChangeEvent event) {
		updateSources();
	}

	@Override
	public void done(IJobChangeEvent event) {
		updateSources();
	}

	private void updateSources() {
		// The search and the firing run later on the UI thread, so the result reflects job states
		// when the runnable executes, not at the moment of the event.
		UI.asyncExec(new Runnable() {
			public void run() {
				boolean enableTerminate = false;
				boolean enableTerminateAll = false;
				
				// find matches by job family; with no matching job the array is empty and both
				// flags stay false.
				final Job[] jobs = Job.getJobManager().find("TESSY Test Execution");
				for (Job job : jobs) {
					if (job.getState() == Job.RUNNING) {
						enableTerminate = true;
						enableTerminateAll = true;
						break;
					}
				}
				fireSourceChanged(ENABLE_TERMINATE, enableTerminate);
				fireSourceChanged(ENABLE_TERMINATE_ALL, enableTerminateAll);
			}
		});
	}
	
	private void fireSourceChanged(String name, boolean value) {
		currentState.put(name, value);
		// Stored first so that a workbench evaluation triggered by this event already sees the new
		// value through getCurrentState.
		super.fireSourceChanged(ISources.WORKBENCH, name, value);
	}
	
	@Override
	public void aboutToRun(IJobChangeEvent event) {
		/* do nothing */
	}

	@Override
	public void awake(IJobChangeEvent event) {
		/* do nothing */
	}

	@Override
	public void scheduled(IJobChangeEvent event) {
		/* do nothing */
	}

	@Override
	public void sleeping(IJobChangeEvent event) {
		/* do nothing */
	}
	
	
}
