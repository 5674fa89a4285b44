package com.obbebex.ite.testdefinition.api;

public interface InitialCondition
{
}
