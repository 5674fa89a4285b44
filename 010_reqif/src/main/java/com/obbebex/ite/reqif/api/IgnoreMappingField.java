/*
 * Marker type for a mapping that drops the field; it adds no members to MappingField.
 */
package com.obbebex.ite.reqif.api;

public interface IgnoreMappingField<T> extends MappingField<T> {

}
