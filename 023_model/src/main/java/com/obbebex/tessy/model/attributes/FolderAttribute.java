/*
 * Marker type for a second kind of File-valued attribute, kept distinct from FileAttribute.
 */
package com.obbebex.tessy.model.attributes;

import java.io.File;

public interface FolderAttribute extends Attribute<File>
{}
