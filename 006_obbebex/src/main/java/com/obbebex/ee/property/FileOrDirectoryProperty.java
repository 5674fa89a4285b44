/*
 * Keeps a filesystem path for file and directory properties, either as a File when it was given
 * one that existed or as plain text, and checks on demand whether the path exists.
 * validate(projectPath, properties) first rewrites the text through the property list's collapse,
 * and then the private validate expands any "$" references and records the disk check as the
 * IS_VALID or IS_INVALID flag. Those two flags act as a cached result: setValue clears them so the
 * next validate call checks again, and isValid only reads them. clone and inherit both go through
 * newProperty, which rebuilds the same subclass.
 */
package com.obbebex.ee.property;

import java.io.File;

/**
 * 
 * Base class of file and directory properties.
 * 
 */

abstract class FileOrDirectoryProperty extends Property {
	/**
	 * toString and getValue prefer fFile and fall back to fFilename, which the File constructor
	 * sets to null when it keeps the File.
	 */
	protected File fFile = null;
	protected String fFilename = "";

	public FileOrDirectoryProperty(String factoryValue, String value) {
		this(PROPERTY_FLAG_INHERITABLE, factoryValue, value);
	}

	public FileOrDirectoryProperty(File factoryValue, String value) {
		this(PROPERTY_FLAG_INHERITABLE, factoryValue, value);
	}

	public FileOrDirectoryProperty(long flags, String factoryValue, String value) {
		super(flags, value);
		fFile = null;
		fFilename = factoryValue != null ? factoryValue : "";
	}

	/**
	 * A null File leaves the defaults, so the property reads as the empty path. A file that does
	 * not exist is kept only as its absolute path text.
	 */
	public FileOrDirectoryProperty(long flags, File factoryValue, String value) {
		super(flags, value);
		if (factoryValue != null) {
			if (factoryValue.exists()) {
				fFile = factoryValue;
				fFilename = null;
			} else {
				fFilename = factoryValue.getAbsolutePath();
			}
		}
	}

	public boolean equals(Property property) {
		if (property instanceof FileOrDirectoryProperty) {
			FileOrDirectoryProperty param = (FileOrDirectoryProperty) property;
			return toString().equals(param.toString());
		}
		return false;
	}

	/**
	 * With an empty path the result depends only on NOT_EMPTY. With VALIDATE set it returns the
	 * cached IS_VALID flag, so it stays false until validate has marked the path valid.
	 */
	public boolean isValid() {
		if (super.isValid()) {
			if (toString().trim().length() == 0) {
				if (fFlags.isSet(Property.PROPERTY_FLAG_NOT_EMPTY)) {
					return false;
				} else {
					fFlags.set(Property.PROPERTY_FLAG_IS_VALID);
					return true;
				}
			}
			if ((fFlags.isSet(Property.PROPERTY_FLAG_VALIDATE)))
				return fFlags.isSet(Property.PROPERTY_FLAG_IS_VALID);
		}
		return true;
	}

	public Object getValue() {
		return fFile != null ? fFile : new File(fFilename != null ? fFilename : "");
	}

	public void setValue(Object value) {
		if (isInherited()) {
			fFlags.set(Property.PROPERTY_FLAG_OVERWRITTEN);
		}
		fFlags.clear(Property.PROPERTY_FLAG_IS_INVALID
				| Property.PROPERTY_FLAG_IS_VALID);
		fFile = null;
		fFilename = value.toString();
	}

	public void validate(String projectPath, PropertyList properties) {
		if (fFlags.isNotSet(Property.PROPERTY_FLAG_VALIDATE)) {
			return;
		}

		if (fFlags.isSet(Property.PROPERTY_FLAG_ALWAYS_VALID)) {
			fFlags.set(Property.PROPERTY_FLAG_IS_VALID);
			return;
		}

		if (fFlags.isNotSet(Property.PROPERTY_FLAG_IS_INVALID
				| Property.PROPERTY_FLAG_IS_VALID)) {
			String value = toString().trim();
			if (value.length() == 0
					&& !fFlags.isSet(Property.PROPERTY_FLAG_NOT_EMPTY)) {
				fFlags.set(Property.PROPERTY_FLAG_IS_VALID);
				return;
			}

			if (fFlags.isNotSet(Property.PROPERTY_FLAG_NO_EXPAND)
					&& !value.startsWith("$(")) {
				String v = properties.collapse(projectPath, value);
				// If collapsing changed the text (ignoring case), the collapsed form is stored and
				// then checked on disk below.
				if (!value.equalsIgnoreCase(v)) {
					fFlags.clear(Property.PROPERTY_FLAG_IS_INVALID
							| Property.PROPERTY_FLAG_IS_VALID);
					fFilename = v;
					fFile = null;
				}
			}
			validate(properties);
		}

	}

	public Object clone() {
		return newProperty(fFlags.get(), false);
	}

	protected Property inherit() {
		if (isInheritable()) {
			return newProperty(inheritFlags(), true);
		} else {
			return null;
		}
	}

	// ----------------------------------------------------------------------------------
	// P r i v a t e
	// ----------------------------------------------------------------------------------

	private Property newProperty(long flags, boolean inherited) {
		// Prefers the File form, although the File constructor stores it as text if the file no
		// longer exists. Only inherit passes the factory text on.
		Object cloneValue = fFile != null ? fFile : fFilename;
		if (this instanceof DirectoryProperty) {
			if (cloneValue instanceof File)
				return new DirectoryProperty(flags, (File) cloneValue,
						inherited ? fFactoryValue : null);
			else
				return new DirectoryProperty(flags, cloneValue.toString(),
						inherited ? fFactoryValue : null);
		} else if (this instanceof FileProperty) {
			if (cloneValue instanceof File)
				return new FileProperty(flags, (File) cloneValue,
						inherited ? fFactoryValue : null);
			else
				return new FileProperty(flags, cloneValue.toString(),
						inherited ? fFactoryValue : null);
		}
		throw new RuntimeException("bad class!");
	}

	public String toString() {
		if (fFile != null) {
			return fFile.getAbsolutePath();
		} else if (fFilename != null) {
			return fFilename;
		}	else {
			return "";
		}
	}

	private void validate(PropertyList properties) {
		if (fFlags.isNotSet(Property.PROPERTY_FLAG_IS_INVALID
				| Property.PROPERTY_FLAG_IS_VALID)) {
			File f = fFile;
			String v = fFilename;
			// The expanded text is used only for this disk check, and fFilename keeps its "$"
			// form.
			if (f == null && v != null) {
				if (v.indexOf('$') != -1) {
					String vx = properties.expand("$File Name$", v);
					if (!v.equalsIgnoreCase(vx)) {
						v = vx;
					}
				}
				f = new File(v);
			}
			if (f != null) {
				if (f.exists()) {
					fFlags.set(Property.PROPERTY_FLAG_IS_VALID);
				} else {
					fFlags.set(Property.PROPERTY_FLAG_IS_INVALID);
				}
			} else {
				fFlags.set(Property.PROPERTY_FLAG_IS_INVALID);
			}
		}
	}
}
