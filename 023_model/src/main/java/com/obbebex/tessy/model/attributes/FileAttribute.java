/*
 * Marker type for attributes whose value is a File.
 */
package com.obbebex.tessy.model.attributes;

import java.io.File;

public interface FileAttribute extends Attribute<File>
{}
