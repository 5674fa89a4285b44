package com.obbebex.ite.testdefinition.api;

/**
 * An initial condition of a test definition.
 */
public interface InitialCondition
{
}
