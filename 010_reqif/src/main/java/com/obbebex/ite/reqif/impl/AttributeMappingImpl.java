/*
 * Maps a source field onto an attribute of the target object instead of a fixed field. It reads
 * the attribute name and value type from the FieldDefinition it wraps, and converts the
 * MappingType into a model AttributeType. The versioned flag can change after construction, which
 * also changes the reported name.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.exception.BugException;
import com.obbebex.ite.reqif.api.AttributeMappingField;
import com.obbebex.ite.reqif.api.FieldDefinition;
import com.obbebex.ite.reqif.api.MappingClass;
import com.obbebex.ite.reqif.api.MappingType;

import java.util.Set;

public class AttributeMappingImpl implements AttributeMappingField<Object> {

	private final FieldDefinition fieldDefinition;
	private final MappingClass mappingClass;
	private boolean versionedAttribute;

	public AttributeMappingImpl(FieldDefinition fieldDefinition, MappingClass mappingClass, boolean isVersioned) {
		super();
		this.fieldDefinition = fieldDefinition;
		this.mappingClass = mappingClass;
		this.versionedAttribute = isVersioned;
	}

	/**
	 * Unchecked cast: the class comes from MappingClass, so the generic type is only Object.
	 */
	@Override
	public Class<Object> getMappingInterface() {
		return (Class<Object>) mappingClass.getInterfaceClass();
	}

	/**
	 * Uses whichever type the set's iterator yields first. With several types the choice depends
	 * on the set's order, and an empty set throws NoSuchElementException.
	 */
	@Override
	public MappingType getFieldType() {
		Set<MappingType> types = fieldDefinition.getFieldTypes();
		return types.iterator().next();
	}

	@Override
	public boolean isVersionedAttribute() {
		return versionedAttribute;
	}

	@Override
	public void setVersionedAttribute(boolean versionedAttribute) {
		this.versionedAttribute = versionedAttribute;
	}

	@Override
	public String getAttributeName() {
		return fieldDefinition.getFieldName();
	}

	@Override
	public AttributeType getAttributeType() {
		MappingType type = getFieldType();
		return getAttributeType(type);
	}

	/**
	 * ENUM and XHTML have no attribute type of their own and are stored as STRING. For example, an
	 * XHTML field becomes a STRING attribute, while DATE keeps DATE.
	 */
	public static AttributeType getAttributeType(MappingType type) {
		switch (type) {
		case STRING:
			return AttributeType.STRING;
		case INTEGER:
			return AttributeType.INTEGER;
		case ENUM:
			return AttributeType.STRING;
		case REAL:
			return AttributeType.REAL;
		case BOOLEAN:
			return AttributeType.BOOLEAN;
		case XHTML:
			return AttributeType.STRING;
		case DATE:
			return AttributeType.DATE;
		default:
			// Only reached by a MappingType constant added without a case here.
			throw new BugException("Unsupported mapping type: " + type);
		}
	}

	/**
	 * The name depends only on the versioned flag, not on the attribute name, so every attribute
	 * mapping with the same flag reports the same name.
	 */
	@Override
	public String getName() {
		if (isVersionedAttribute()) {
			return "VERSIONEDATTRIBUTE";
		} else {
			return "ATTRIBUTE";
		}
	}

	@Override
	public MappingClass getMappingClass() {
		return mappingClass;
	}

}
