/*
 * Describes one property-file entry with name, description, type, value and a list of further
 * properties; the setters for type and value accept any Object.
 */
package com.obbebex.ite.properties.api;

import java.util.List;

/**
 * One entry of a property file.
 */
public interface Property {

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	String getType();

	void setType(Object type);

	String getValue();

	void setValue(Object value);

	List<Property> getProperties();
}
