/*
 * Common contract for every mapping target: its name, its value type, its target interface and its
 * MappingClass.
 */
package com.obbebex.ite.reqif.api;

public interface MappingField<T> {

	String getName();

	MappingType getFieldType();

	Class<T> getMappingInterface();

	MappingClass getMappingClass();

}
