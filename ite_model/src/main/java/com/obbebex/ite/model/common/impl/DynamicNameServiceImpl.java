/*
 * Finds a display name for an object by asking name providers, each registered under a class.
 * getName walks the registrations, and the first provider whose class the object belongs to and
 * that accepts the object supplies the name. Null means none matched; when several match, the
 * map's iteration order, not the order of registration, decides which one answers.
 */
package com.obbebex.ite.model.common.impl;

import com.obbebex.ite.model.common.api.NameProvider;
import com.obbebex.ite.model.common.api.document.DynamicNameProvider;
import com.obbebex.ite.model.common.api.document.DynamicNameService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Name providers by the type of object they name.
 */
public class DynamicNameServiceImpl implements DynamicNameService {

	private final Map<Class<?>, DynamicNameProvider> providers = new ConcurrentHashMap<Class<?>, DynamicNameProvider>();

	@Override
	public void registerDynamicNameProvider(Class<?> type, DynamicNameProvider provider) {
		providers.put(type, provider);
	}

	@Override
	public String getName(NameProvider object) {
		for (Map.Entry<Class<?>, DynamicNameProvider> entry : providers.entrySet()) {
			if (entry.getKey().isInstance(object) && entry.getValue().isSupported(object)) {
				return entry.getValue().getName(object);
			}
		}
		return null;
	}
}
