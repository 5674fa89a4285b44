package com.obbebex.tessy.execution.api.report.jobs;

import java.io.File;

/**
 * Told by a {@link ReportJob} when it has generated its report.
 */
public interface ReportJobListener {

    /**
     * @param reportFileOrDirectory the report file, or the directory of several report files
     */
    void reportGenerated(ReportJob reportJob, File reportFileOrDirectory);
}
