/*
 * Holds a test mean's fixed name together with an alias and a description that can be set later.
 * The package-private constructor means only code in this package, such as TestMeanServiceImpl,
 * can create one.
 */
package com.obbebex.ite.testmeans.impl;

import com.obbebex.ite.testmeans.api.TestMean;

import java.io.Serializable;

/**
 * A test mean of a project.
 */
public class TestMeanImpl implements TestMean, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The name cannot change after construction; findTestMeanByName matches on it.
     */
    private final String name;
    private String alias;
    private String description;

    TestMeanImpl(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
