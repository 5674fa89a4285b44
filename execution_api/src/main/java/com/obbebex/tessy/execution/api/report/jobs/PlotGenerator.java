package com.obbebex.tessy.execution.api.report.jobs;

import com.obbebex.tessy.model.common.api.TestRun;

import org.eclipse.core.runtime.IStatus;

/**
 * Writes the plot images of test runs for the test details report.
 */
public interface PlotGenerator {

    /**
     * Called before any generatePlots. A non-OK status makes the report go without plots.
     */
    IStatus initialize();

    /**
     * Writes the plot images of the test run into the given directory.
     */
    IStatus generatePlots(TestRun testRun, String location);

    /**
     * Called only if initialize returned OK, even when the report is canceled or fails.
     */
    void close();
}
