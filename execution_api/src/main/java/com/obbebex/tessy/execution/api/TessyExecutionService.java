package com.obbebex.tessy.execution.api;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Executes tests and writes the report XML files of executed tests (an OSGi service).
 */
public interface TessyExecutionService {

    /**
     * Loads the batch settings file and runs its execution and report jobs, one after another.
     */
    void executeTest(File tbsFile, IServletProgress progress);

    /**
     * @param progress the progress the job reports to besides its own monitor, may be null
     * @return the job that executes the test objects of the settings, or null if the settings
     *         execute no test
     */
    Job createTestExecutionJob(ExecutionSettings settings, IServletProgress progress);

    /**
     * Writes the test overview report XML of the settings.
     *
     * @return the file, or null if the settings generate no test overview report
     */
    File createBatchReportFile(ExecutionSettings settings);

    /**
     * Writes (or finds) the test details report XML of each test object or test run of the
     * settings.
     */
    List<TestReportFile> createTestReportFiles(ExecutionSettings settings);

    /**
     * Returns settings that hold the values of the source. The two-argument form below fills an
     * existing target instead.
     */
    ExecutionSettings copyExecutionSettings(ExecutionSettings source);

    void copyExecutionSettings(ExecutionSettings source, ExecutionSettings target);

    ExecutionSettings createExecutionSettings();

    /**
     * Reads settings from a file in the format that saveExecutionSettings writes.
     */
    ExecutionSettings loadExecutionSettings(File file);

    void saveExecutionSettings(ExecutionSettings settings, File file);

    /**
     * Changes the given settings in place.
     */
    void applyRecommendedTestExecutionSettings(ExecutionSettings settings);
}
