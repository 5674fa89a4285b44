/*
 * Keeps the registered providers in a copy-on-write list and gives every reader its own copy, so a
 * provider can be registered while other callers are reading the list.
 */
package com.obbebex.ite.properties.impl;

import com.obbebex.ite.properties.api.PropertyProvider;
import com.obbebex.ite.properties.api.PropertyProviderService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The property providers, in the order they were registered.
 */
public class PropertyProviderServiceImpl implements PropertyProviderService {

	/**
	 * Registration does not filter duplicates, so a provider registered twice is listed twice.
	 */
	private final List<PropertyProvider> providers = new CopyOnWriteArrayList<PropertyProvider>();

	@Override
	public void registerPropertyProvider(PropertyProvider provider) {
		providers.add(provider);
	}

	@Override
	public List<PropertyProvider> getPropertyProvider() {
		// Each call returns a new ArrayList, so callers can sort or change it without touching the
		// registry. Providers registered later do not appear in a copy taken earlier.
		return new ArrayList<PropertyProvider>(providers);
	}
}
