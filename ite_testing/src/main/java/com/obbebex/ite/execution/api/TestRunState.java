package com.obbebex.ite.execution.api;

public enum TestRunState
{
}
