/*
 * Cancels at most one job of the "TESSY Test Execution" family, the first one found in RUNNING
 * state; jobs that are waiting or sleeping are left alone, and nothing happens when none is
 * running.
 */
package com.obbebex.tessy.ui.execution.handler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;

/**
 * This class provides a handler for the following commands:
 * <ul>
 *   <li> <code>Terminate</code>
 * </ul>
 */
public class TerminateHandler extends AbstractHandler {

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		final IJobManager jobManager = Job.getJobManager();
		final Job[] jobs = jobManager.find("TESSY Test Execution");
		for (Job job : jobs) {
			if (job.getState() == Job.RUNNING) {
				job.cancel();
				// Stopping after the first cancel leaves any other running execution jobs
				// untouched.
				break;
			}
		}
		return null;
	}
	
	
}
