package com.obbebex.ite.testmeans.api;

/**
 * A test mean of a project (such as unit test or component test), found by its name.
 */
public interface TestMean
{
    /**
     * The name is the key findTestMeanByName matches on.
     */
    String getName();
    void setAlias(String alias);
    void setDescription(String description);
}
