/*
 * Marker type for attributes whose value is a java.net.URL.
 */
package com.obbebex.tessy.model.attributes;

import java.net.URL;

public interface URLAttribute extends Attribute<URL>
{}
