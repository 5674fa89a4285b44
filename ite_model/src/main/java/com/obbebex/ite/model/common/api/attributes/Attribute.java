package com.obbebex.ite.model.common.api.attributes;

/**
 * A named, typed value of a model element.
 */
public interface Attribute {

	String getName();

	String getValueAsString();

	/**
	 * The setter is untyped; getValueAsString reads the value back as text.
	 */
	void setValue(Object value);
}
