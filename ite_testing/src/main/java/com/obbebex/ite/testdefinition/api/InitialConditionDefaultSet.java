package com.obbebex.ite.testdefinition.api;

/**
 * A default set of initial conditions.
 */
public interface InitialConditionDefaultSet
{
}
