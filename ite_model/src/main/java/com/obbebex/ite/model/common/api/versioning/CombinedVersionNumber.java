package com.obbebex.ite.model.common.api.versioning;

/**
 * The version number of an element together with the one of the element it belongs to.
 */
public interface CombinedVersionNumber {
}
