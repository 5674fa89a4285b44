package com.obbebex.ite.model.common.api.versioning;

/**
 * One version of a versioned element.
 */
public interface Version {
}
