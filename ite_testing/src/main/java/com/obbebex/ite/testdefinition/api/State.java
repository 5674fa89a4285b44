package com.obbebex.ite.testdefinition.api;

public enum State
{
}
