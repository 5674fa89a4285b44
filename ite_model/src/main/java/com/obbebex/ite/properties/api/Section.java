package com.obbebex.ite.properties.api;

import java.util.List;

/**
 * A named group of properties.
 */
public interface Section {

	String getName();

	String getDescription();

	List<Property> getProperties();

	void append(Property property);
}
