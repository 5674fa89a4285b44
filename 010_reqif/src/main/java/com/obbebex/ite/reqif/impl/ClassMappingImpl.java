/*
 * Holds the mapping choice of one source field for one MappingClass. On construction it decides
 * whether the class is supported, from the field's ReqIF spec types: document mappings need a
 * SpecificationType, all others a SpecObjectType. Supported classes start out ignored, and their
 * choices are the class's fixed enum fields plus ignore, plain attribute and versioned attribute.
 * Setting a choice is refused for unsupported classes.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.reqif.api.ChapterMappingFields;
import com.obbebex.ite.reqif.api.DocumentMappingFields;
import com.obbebex.ite.reqif.api.InfoMappingFields;
import com.obbebex.ite.reqif.api.MappingClass;
import com.obbebex.ite.reqif.api.MappingField;
import com.obbebex.ite.reqif.api.RequirementMappingFields;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.rmf.reqif10.SpecObjectType;
import org.eclipse.rmf.reqif10.SpecType;
import org.eclipse.rmf.reqif10.SpecificationType;

public class ClassMappingImpl {

	private final FieldDefinitionImpl fieldDefinition;
	private final MappingClass mappingClass;
	private final boolean isDocument;
	private final boolean isSupported;

	/**
	 * Stays null for an unsupported class, since the constructor only sets it when supported and
	 * setFieldMapping refuses a change.
	 */
	private MappingField<?> fieldMapping;

	public ClassMappingImpl(FieldDefinitionImpl fieldDefinition, MappingClass mappingClass) {
		super();
		this.fieldDefinition = fieldDefinition;
		this.mappingClass = mappingClass;
		this.isDocument = mappingClass == MappingClass.DOCUMENT;
		this.isSupported = calculateSupported();
		// Support must be known first, because the default ignore mapping is only given to
		// supported classes.
		if (isSupported) {
			this.fieldMapping = new IgnoreMappingImpl(fieldDefinition, mappingClass);
		}
	}

	private boolean calculateSupported() {
		// NOTE: This method can just be called after complete initialization of
		// the FieldDefinition.
		Set<SpecType> specTypes = fieldDefinition.getSpecTypes();
		if (specTypes.isEmpty()) {
			throw new IllegalStateException("Support calculation can only be done after field definition init.");
		}

		// One matching spec type is enough. For example, a field whose spec types are one
		// SpecificationType and one SpecObjectType is supported for every class.
		for (SpecType specType : specTypes) {
			if (isDocument) {
				if (specType instanceof SpecificationType) {
					return true;
				}
			} else {
				if (specType instanceof SpecObjectType) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean isSupported() {
		return isSupported;
	}

	/**
	 * Builds a new list on each call, with new ignore and attribute objects each time. For
	 * example, CHAPTER gives its 2 enum fields plus 3 more, 5 entries in all; an unsupported class
	 * gives an empty list.
	 */
	public List<MappingField<?>> getPossibleMappings() {
		if (!isSupported) {
			return Collections.emptyList();
		}

		List<MappingField<?>> fields = new LinkedList<>();

		switch (mappingClass) {
		case DOCUMENT:
			fields.addAll(Arrays.asList(DocumentMappingFields.values()));
			break;
		case CHAPTER:
			fields.addAll(Arrays.asList(ChapterMappingFields.values()));
			break;
		case REQUIREMENT:
			fields.addAll(Arrays.asList(RequirementMappingFields.values()));
			break;
		case INFO:
			fields.addAll(Arrays.asList(InfoMappingFields.values()));
			break;
		default:
			throw new IllegalStateException("Unsupported mapping class: " + mappingClass);
		}

		// These three follow the enum fields, so lists always end with ignore, plain attribute and
		// versioned attribute.
		fields.add(new IgnoreMappingImpl(fieldDefinition, mappingClass));
		fields.add(new AttributeMappingImpl(fieldDefinition, mappingClass, false));
		fields.add(new AttributeMappingImpl(fieldDefinition, mappingClass, true));

		return fields;
	}

	public MappingField<?> getFieldMapping() {
		return fieldMapping;
	}

	/**
	 * The null check comes first, so a null argument throws IllegalArgumentException even for an
	 * unsupported class.
	 */
	public void setFieldMapping(MappingField<?> mappingField) {
		if (mappingField == null) {
			throw new IllegalArgumentException("Mapping field is null.");
		}

		if (!isSupported) {
			throw new IllegalStateException("Not supported.");
		}

		this.fieldMapping = mappingField;
	}

	/**
	 * Goes through setFieldMapping, so calling it on an unsupported class throws
	 * IllegalStateException; the same holds for setAttributeMapping.
	 */
	public void ignoreFieldMapping() {
		setFieldMapping(new IgnoreMappingImpl(fieldDefinition, mappingClass));
	}

	public void setAttributeMapping(boolean versionedAttribute) {
		setFieldMapping(new AttributeMappingImpl(fieldDefinition, mappingClass, versionedAttribute));
	}

	/**
	 * An unsupported class always counts as complete, so it cannot hold back the field it belongs
	 * to.
	 */
	public boolean isMappingComplete() {
		if (isSupported) {
			if (fieldDefinition != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

}
