package com.obbebex.ite.model.common.api.document;

import com.obbebex.ite.model.common.api.NameProvider;

/**
 * Holds the {@link DynamicNameProvider}s by the type of object they name.
 */
public interface DynamicNameService {

	/**
	 * A provider serves objects of this type and, under the lookup rule below, of its subtypes.
	 */
	void registerDynamicNameProvider(Class<?> type, DynamicNameProvider provider);

	/**
	 * Returns the name given by the provider registered for the object's type (or a supertype),
	 * or null when no provider supports it.
	 */
	String getName(NameProvider object);
}
