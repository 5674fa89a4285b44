package com.obbebex.ite.model.common.api.versionedattributes;

import com.obbebex.ite.model.common.api.attributes.AttributeType;

/**
 * An attribute whose value is kept per version of its element.
 */
public interface VersionedAttribute {

	String getName();

	AttributeType getType();

	/**
	 * Holds the value for the one version of the element this attribute belongs to.
	 */
	Object getValue();

	void setValue(Object value);
}
