package com.obbebex.ite.model.common.api.service;

/**
 * Finds the {@link VersionIdService} of an element type. The services that own an element type
 * register theirs.
 */
public interface IdServiceRegister {

	/**
	 * Returns the service registered for the type; throws IllegalArgumentException when there is
	 * none.
	 */
	<T> VersionIdService<T> getVersionIdService(Class<T> type);

	<T> void registerVersionIdService(Class<T> type, VersionIdService<T> service);
}
