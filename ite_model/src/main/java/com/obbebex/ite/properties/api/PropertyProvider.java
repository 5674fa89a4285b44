package com.obbebex.ite.properties.api;

import java.util.List;

/**
 * A store of properties in sections, known by an identifier.
 */
public interface PropertyProvider {

	String getIdentifier();

	List<Property> getProperties();

	List<String> getPropertyNames();

	List<Section> getSections();

	void addProperty(String property, String value);

	void persist();

	void reload();
}
