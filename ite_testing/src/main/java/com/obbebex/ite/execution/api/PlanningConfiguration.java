package com.obbebex.ite.execution.api;

/**
 * The planning a test run was made from.
 */
public interface PlanningConfiguration
{
}
