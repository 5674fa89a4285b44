/*
 * Marker type for real-number attributes, whose value is a Double.
 */
package com.obbebex.tessy.model.attributes;

public interface RealAttribute extends Attribute<Double>
{}
