/*
 * File flavour of FileOrDirectoryProperty: every constructor hands its arguments to the shared
 * base, which stores, validates and copies the path, while this class supplies the type name
 * "File" and the XML element.
 */
package com.obbebex.ee.property;

import com.obbebex.ee.util.XMLWriter;

import java.io.File;

public class FileProperty extends FileOrDirectoryProperty {
	public FileProperty(String factoryValue, String value) {
		this(PROPERTY_FLAG_INHERITABLE, factoryValue, value);
	}

	public FileProperty(File factoryValue, String value) {
		this(PROPERTY_FLAG_INHERITABLE, factoryValue, value);
	}

	public FileProperty(long flags, String factoryValue, String value) {
		super(flags, factoryValue, value);
	}

	public FileProperty(long flags, File factoryValue, String value) {
		super(flags, factoryValue, value);
	}

	public String getType() {
		return "File";
	}

	/**
	 * The value attribute is the absolute path when a File is held, otherwise the stored name. The
	 * flags are masked by PROPERTY_SAVE_FLAGS, so validation results are not written.
	 */
	XMLWriter.Node toXML(XMLWriter.Node parent, String name) {
		XMLWriter.Node r = parent.addChild("property");
		r.addAttribute(new XMLWriter.Attribute("type", "File"));
		r.addAttribute(new XMLWriter.Attribute("name", name));
		r.addAttribute(new XMLWriter.Attribute("value", toString()));
		r.addAttribute(new XMLWriter.Attribute("flags", NumberProperty.toHexString(fFlags.get() & Property.PROPERTY_SAVE_FLAGS)));
		return r;
	}
	
	public static class List {
		
	}
}
