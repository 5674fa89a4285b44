package com.obbebex.ite.model.common.api.versionedattributes;

import com.obbebex.ite.model.common.api.attributes.AttributeType;

import java.util.List;

/**
 * A model element that holds versioned attributes.
 */
public interface VersionedAttributeProvider {

	/**
	 * Returns the attribute, or null when there is none of that name.
	 */
	VersionedAttribute getVersionedAttribute(String name);

	/**
	 * Creates an attribute of the given type and name on this element.
	 */
	VersionedAttribute createVersionedAttribute(AttributeType type, String name);

	List<? extends VersionedAttribute> getVersionedAttributes();

	/**
	 * Removes the attribute of that name from this element.
	 */
	void removeVersionedAttribute(String name);
}
