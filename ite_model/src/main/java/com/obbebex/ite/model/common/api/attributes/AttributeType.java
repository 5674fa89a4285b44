package com.obbebex.ite.model.common.api.attributes;

/**
 * Value types of an attribute.
 */
public enum AttributeType {
	/**
	 * The value kinds an attribute can have; createAttribute takes one of them.
	 */
	STRING, INTEGER, REAL, BOOLEAN, DATE
}
