package com.obbebex.ite.requirement.api;

import com.obbebex.ite.testmeans.api.TestMean;
import java.util.List;

/**
 * The test means a requirement is to be tested with.
 */
public interface RequirementTestMeanLinking
{
    /**
     * The implementation returns a copy, so changing the list does not change the links.
     */
    List<TestMean> getLinkedTestMeans();
}
