package com.obbebex.ite.execution.api;

/**
 * The environment a test run was executed in.
 */
public interface EnvironmentConfiguration
{
}
