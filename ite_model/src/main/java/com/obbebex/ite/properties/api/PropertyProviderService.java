package com.obbebex.ite.properties.api;

import java.util.List;

/**
 * Holds the registered property providers.
 */
public interface PropertyProviderService {

	void registerPropertyProvider(PropertyProvider provider);

	/**
	 * Every provider registered so far; the implementation here returns a copy in registration
	 * order.
	 */
	List<PropertyProvider> getPropertyProvider();
}
