package com.obbebex.tessy.ui.execution.handler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;

/**
 * This class provides a handler for the following commands:
 * <ul>
 *   <li> <code>Terminate All</code>
 * </ul>
 */
public class TerminateAllHandler extends AbstractHandler {

	/* (non-Javadoc)
	 * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Cancels every job in the "TESSY Batch Test Execution" family at once; with no such job
		// nothing happens.
		final IJobManager jobManager = Job.getJobManager();
		jobManager.cancel("TESSY Batch Test Execution");
		return null;
	}
	
	
}
