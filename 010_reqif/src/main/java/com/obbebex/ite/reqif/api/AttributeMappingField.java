/*
 * Extends a mapping target with a versioned flag, an attribute name and an attribute type, for
 * fields stored as attributes.
 */
package com.obbebex.ite.reqif.api;

import com.obbebex.ite.model.common.api.attributes.AttributeType;

public interface AttributeMappingField<T> extends MappingField<T> {

	boolean isVersionedAttribute();

	void setVersionedAttribute(boolean versionedAttribute);

	String getAttributeName();

	AttributeType getAttributeType();

}
