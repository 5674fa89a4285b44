/*
 * Creates, finds and lists the test means kept in the Store of each project. A new test mean is
 * added to the store's list and the store is saved at once; lookups and listings read that same
 * list.
 */
package com.obbebex.ite.testmeans.impl;

import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.testdefinition.impl.Store;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.ite.testmeans.api.TestMeanService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the test means of each project in the project's store.
 */
public class TestMeanServiceImpl implements TestMeanService
{
    public TestMean createTestMean(Project project, String name)
    {
        Store store = Store.of(project);
        TestMeanImpl testMean = new TestMeanImpl(name);
        // Names are not checked here, so two test means can share a name, and findTestMeanByName
        // then returns whichever comes first in the store's list.
        store.getTestMeans().add(testMean);
        // Unlike document creation in TestDefinitionDocumentServiceImpl, this saves the store
        // right away.
        store.save();
        return testMean;
    }

    /** The test mean of that name, or null. */
    public TestMean findTestMeanByName(Project project, String name)
    {
        for(TestMean testMean : Store.of(project).getTestMeans())
        {
            // The match is an exact, case-sensitive equals; a null name argument matches nothing,
            // so the method returns null.
            if(testMean.getName().equals(name))
            {
                return testMean;
            }
        }
        return null;
    }

    public List<TestMean> getAllTestMeans(Project project)
    {
        // Callers get a copy, so changing the returned list leaves the store as it is.
        return new ArrayList<TestMean>(Store.of(project).getTestMeans());
    }
}
