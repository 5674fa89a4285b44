/*
 * Marker type for attributes whose value is a Boolean.
 */
package com.obbebex.tessy.model.attributes;

public interface BooleanAttribute extends Attribute<Boolean>
{}
