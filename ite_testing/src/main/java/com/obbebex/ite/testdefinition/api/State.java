package com.obbebex.ite.testdefinition.api;

/**
 * The review state of a test definition or procedure.
 */
public enum State
{
}
