/*
 * Checks that the report service builds one job for each report the settings ask for, in a fixed
 * order, and hands each job to the initializers whose registration matches it. The settings come
 * from a dynamic proxy, and each initializer records its calls in one shared list that the test
 * compares at the end.
 */
package com.obbebex.tessy.execution.api.report;

import static org.junit.Assert.assertEquals;

import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.report.jobs.ReportJob;
import com.obbebex.tessy.execution.api.report.jobs.ReportJobInitializer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.junit.Test;

/**
 * The report service creates one job per generated report and hands each only to the
 * initializers of its type.
 */
public class TessyReportServiceImplTest {

    @Test
    public void jobsAreCreatedPerReportAndInitializedByType() {
        // Every settings method answers a Boolean: true only for the batch, test and execution
        // coverage report getters and false for all others, so no planning coverage job is
        // expected.
        ExecutionSettings settings = (ExecutionSettings) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ExecutionSettings.class }, (proxy, method, args) -> method.getName()
                        .matches("getGenerate(BatchReport|TestReport|ExecutionCoverageReport)"));
        List<String> calls = new ArrayList<String>();
        TessyReportServiceImpl service = new TessyReportServiceImpl();
        // Registered with a reportType property, this initializer is expected to see only the job
        // whose simple class name matches it.
        service.addInitializer(initializer("details", calls), Collections.singletonMap("reportType", "TestDetailsReportJob"));
        // With null properties this initializer is expected to see every job.
        service.addInitializer(initializer("all", calls), null);

        List<Job> jobs = service.createReportJobs(settings, null);

        assertEquals(3, jobs.size());
        assertEquals("Generate Test Overview Report", jobs.get(0).getName());
        assertEquals("Generate Test Details Report", jobs.get(1).getName());
        assertEquals("Generate Execution Coverage Report", jobs.get(2).getName());
        // Sorting keeps the check independent of the order in which initializers run.
        Collections.sort(calls);
        assertEquals("[all:ExecutionCoverageReportJob, all:TestDetailsReportJob, all:TestOverviewReportJob, "
                + "details:TestDetailsReportJob]", calls.toString());
    }

    private static ReportJobInitializer initializer(final String name, final List<String> calls) {
        return new ReportJobInitializer() {
            @Override
            public void initialize(ReportJob reportJob, ExecutionSettings executionSettings) {
                calls.add(name + ":" + reportJob.getClass().getSimpleName());
            }
        };
    }
}
