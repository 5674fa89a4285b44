/*
 * Marker type for attributes whose value is a String.
 */
package com.obbebex.tessy.model.attributes;

public interface StringAttribute extends Attribute<String>
{}
