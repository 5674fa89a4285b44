package com.obbebex.ite.testdefinition.api;

/**
 * A linked requirement that changed after it was linked.
 */
public interface SuspiciousRequirement
{
}
