package com.obbebex.ite.model.common.api.service;

import com.obbebex.ite.model.common.api.versioning.VersionNumber;

/**
 * Maps the versions of one kind of element to their element ids and back.
 */
public interface VersionIdService<T> {

	/**
	 * Returns the element id of the given version.
	 */
	Long getElementId(T version);

	/**
	 * Returns the given version of an element, the latest one when version is null, or null when
	 * the element is unknown.
	 */
	T getVersion(long projectId, long elementId, VersionNumber version);
}
