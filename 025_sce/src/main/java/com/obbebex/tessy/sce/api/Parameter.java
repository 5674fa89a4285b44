package com.obbebex.tessy.sce.api;

/**
 * Pure data container.
 */
public interface Parameter extends Variable {
}
