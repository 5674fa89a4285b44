/*
 * Checks that findTestMeanByName gives null before a test mean of that name exists and finds it
 * once it is created, even after Projects.restart has closed all open stores. It also checks that
 * the project then holds exactly one test mean.
 */
package com.obbebex.ite.testmeans.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.testmeans.api.TestMeanService;
import com.obbebex.ite.testdefinition.impl.Projects;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestMeanServiceTest
{
    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    @Test
    public void testMeanIsFoundByNameOnlyOnceCreated() throws Exception
    {
        TestMeanService service = new TestMeanServiceImpl();
        Project project = Projects.create(workspace, "p");
        assertNull(service.findTestMeanByName(project, "Unit Test"));
        service.createTestMean(project, "Unit Test");
        // Makes the lookup below depend on persisted data rather than on in-memory state.
        Projects.restart();
        assertEquals("Unit Test", service.findTestMeanByName(project, "Unit Test").getName());
        assertEquals(1, service.getAllTestMeans(project).size());
    }
}
