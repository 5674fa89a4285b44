/*
 * Directory flavour of FileOrDirectoryProperty: every constructor passes its arguments to the
 * shared base, which stores the path, checks it on disk and copies it, and this class adds only
 * its type name and XML form.
 */
package com.obbebex.ee.property;

import com.obbebex.ee.util.XMLWriter;

import java.io.File;

public class DirectoryProperty extends FileOrDirectoryProperty {

	public String getType() {
		return "Directory";
	}

	public DirectoryProperty(String factoryValue, String value) {
		this(PROPERTY_FLAG_INHERITABLE, factoryValue, value);
	}

	public DirectoryProperty(File factoryValue, String value) {
		this(PROPERTY_FLAG_INHERITABLE, factoryValue, value);
	}

	public DirectoryProperty(long flags, String factoryValue, String value) {
		super(flags, factoryValue, value);
	}

	public DirectoryProperty(long flags, File factoryValue, String value) {
		super(flags, factoryValue, value);
	}

	/**
	 * Writes one property element holding the type, the name, the path text from toString and the
	 * saved flags in hex, such as 0x15.
	 */
	XMLWriter.Node toXML(XMLWriter.Node parent, String name) {
		XMLWriter.Node r = parent.addChild("property");
		r.addAttribute(new XMLWriter.Attribute("type", "Directory"));
		r.addAttribute(new XMLWriter.Attribute("name", name));
		r.addAttribute(new XMLWriter.Attribute("value", toString()));
		r.addAttribute(new XMLWriter.Attribute("flags", NumberProperty.toHexString(fFlags.get() & Property.PROPERTY_SAVE_FLAGS)));
		return r;
	}

	public static class List {

	}
}
