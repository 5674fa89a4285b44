package com.obbebex.tessy.sce.api;

/**
 * Pure data container.
 */
public interface SetVariable extends TimeStepChildElement, Variable {
}
