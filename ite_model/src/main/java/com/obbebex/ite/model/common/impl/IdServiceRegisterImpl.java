/*
 * Keeps one VersionIdService for each element class, so callers can look up the service for a
 * type. The lookup key is the exact class object, so a subclass finds nothing unless it was
 * registered itself. An unknown type throws IllegalArgumentException.
 */
package com.obbebex.ite.model.common.impl;

import com.obbebex.ite.model.common.api.service.IdServiceRegister;
import com.obbebex.ite.model.common.api.service.VersionIdService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Version id services by element type, as the services of the element types register them.
 */
public class IdServiceRegisterImpl implements IdServiceRegister {

	private final Map<Class<?>, VersionIdService<?>> services = new ConcurrentHashMap<Class<?>, VersionIdService<?>>();

	@Override
	@SuppressWarnings("unchecked")
	public <T> VersionIdService<T> getVersionIdService(Class<T> type) {
		VersionIdService<T> service = (VersionIdService<T>) services.get(type);
		if (service == null) {
			throw new IllegalArgumentException("No id service for " + type.getName());
		}
		return service;
	}

	@Override
	public <T> void registerVersionIdService(Class<T> type, VersionIdService<T> service) {
		// A later registration for the same class replaces the earlier one.
		services.put(type, service);
	}
}
