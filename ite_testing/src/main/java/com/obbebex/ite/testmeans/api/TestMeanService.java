package com.obbebex.ite.testmeans.api;

import com.obbebex.ite.model.project.api.Project;
import java.util.List;

/**
 * Creates and finds the test means of a project.
 */
public interface TestMeanService
{
    TestMean createTestMean(Project project, String name);
    /**
     * Returns null when the project has no test mean of that name.
     */
    TestMean findTestMeanByName(Project project, String name);
    List<TestMean> getAllTestMeans(Project project);
}
