/*
 * Marker type for integer attributes, whose value is a Long.
 */
package com.obbebex.tessy.model.attributes;

public interface IntegerAttribute extends Attribute<Long>
{}
