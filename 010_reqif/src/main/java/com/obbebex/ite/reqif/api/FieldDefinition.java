/*
 * Describes one source field with its value types and tooltip, and holds one mapping choice per
 * MappingClass. Setters cover a fixed target field, an ignore choice and a plain or versioned
 * attribute choice, and a completeness check reports whether all choices are made. It is
 * comparable, so definitions can be sorted.
 */
package com.obbebex.ite.reqif.api;

import java.util.List;
import java.util.Set;

public interface FieldDefinition extends Comparable<FieldDefinition> {

	String getFieldName();

	Set<MappingType> getFieldTypes();

	String getTooltip();

	boolean isMappingComplete();

	boolean isFieldMappingSupported(MappingClass mappingClass);

	MappingField<?> getFieldMapping(MappingClass mappingClass);

	void setFieldMapping(MappingClass mappingClass, MappingField<?> mappingField);

	List<MappingField<?>> getPossibleMappings(MappingClass mappingClass);

	void ignoreFieldMapping(MappingClass mappingClass);

	void setAttributeMapping(MappingClass mappingClass, boolean isVersioned);

}
