package com.obbebex.ite.common.util.progress;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Counts the steps of a task on a progress monitor: begun on construction, one unit per
 * increment, done on finish.
 */
public class ProgressHelper {

    private final IProgressMonitor monitor;

    /**
     * @param monitor the monitor, or null for none
     * @param taskName the task shown
     * @param steps the number of increments expected
     */
    public ProgressHelper(final IProgressMonitor monitor, final String taskName, final int steps) {
        // A NullProgressMonitor lets the other methods use the monitor without null checks.
        this.monitor = (monitor == null) ? new NullProgressMonitor() : monitor;
        // beginTask is called only here; steps is the total number of units increment may report.
        this.monitor.beginTask(taskName, steps);
    }

    public void increment() {
        monitor.worked(1);
    }

    public void finish() {
        monitor.done();
    }
}
