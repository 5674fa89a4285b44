/*
 * Base of all typed properties: each keeps its flag bits in a Bitmask and its factory default as
 * text, while subclasses supply the value, its text form, copies and XML. The bits mix settings
 * such as INHERITABLE or VALIDATE, origin markers such as INHERITED and OVERWRITTEN, and the
 * cached check result IS_VALID or IS_INVALID, which overwrite and invalidate clear. inherit makes
 * a child copy with flags from inheritFlags, and getFactoryProperty and restoreFactoryValue push
 * the factory text back through setValue. hasError and compareTo read only the flags and the
 * value.
 */
package com.obbebex.ee.property;

import com.obbebex.ee.util.Bitmask;
import com.obbebex.ee.util.XMLWriter;

/**
 * Comparable is used in its raw form, so compareTo accepts any Object.
 */
public abstract class Property implements Comparable, Cloneable {
	// @formatter:off

	/** Variable should be inherited */
	public static final long PROPERTY_FLAG_INHERITABLE = 0x0000000000000001;
	/** Variable should be stored recursive */
	public static final long PROPERTY_FLAG_RECURSIVE = 0x0000000000000002;
	/** Variable should appear in table */
	public static final long PROPERTY_FLAG_VISIBLE = 0x0000000000000004;

	/** Variable was inherited */
	public static final long PROPERTY_FLAG_INHERITED = 0x0000000000000008;
	/** Variable should be validated */
	public static final long PROPERTY_FLAG_VALIDATE = 0x0000000000000010;
	/** Value of variable should not be empty */
	public static final long PROPERTY_FLAG_NOT_EMPTY = 0x0000000000000020;
	/** Variable is overwritten */
	public static final long PROPERTY_FLAG_OVERWRITTEN = 0x0000000000000040;
	/** Variable should be read only */
	public static final long PROPERTY_FLAG_READ_ONLY = 0x0000000000000080;
	/** Variable will overwrite flags */
	public static final long PROPERTY_FLAG_OVERWRITE_FLAGS = 0x0000000000000100;
	/** Value of variable is always valid */
	public static final long PROPERTY_FLAG_ALWAYS_VALID = 0x0000000000000200;

	/** Is set if the property is invalid */
	public static final long PROPERTY_FLAG_IS_INVALID = 0x0000000001000000;
	/** Is set if the property is valid */
	public static final long PROPERTY_FLAG_IS_VALID = 0x0000000002000000;
	/** Property is not active */
	public static final long PROPERTY_FLAG_NOT_ACTIVE = 0x0000000004000000;
	/** Variable is a environment variable */
	public static final long PROPERTY_FLAG_ENVIRONMENT = 0x0000000008000000;
	/** Property should add it's directory to path */
	public static final long PROPERTY_FLAG_ADD_TO_PATH = 0x0000000000080000;
 	/** Variable is a multiline variable */
	public static final long PROPERTY_FLAG_MULTILINE_FORMAT = 0x0000000000100000;
	/** Variable should be in hex format */
	public static final long PROPERTY_FLAG_HEX_FORMAT = 0x0000000000100000;
	/** Variable should be in oct format */
	public static final long PROPERTY_FLAG_OCT_FORMAT = 0x0000000000200000;
	
	/** Variable is a list variable */
	public static final long PROPERTY_FLAG_LIST = 0x0000000010000000;
	/** Variable is a volatile variable */
	public static final long PROPERTY_FLAG_VOLATILE = 0x0000000020000000;
	/** Variable is a system variable */
	public static final long PROPERTY_FLAG_SYSTEM = 0x0000000040000000;
	/** Variable is a internal variable */
	public static final long PROPERTY_FLAG_INTERNAL = 0x0000000080000000L;
	/** Value of variable should not be expanded */
	public static final long PROPERTY_FLAG_NO_EXPAND = 0x0000000100000000L;

	/**
	 * Union of the setting bits listed here. Compared with PROPERTY_OVERWRITE_FLAGS, it adds
	 * ALWAYS_VALID, ADD_TO_PATH, the two format bits and ENVIRONMENT, but leaves out READ_ONLY.
	 */
	public static final long PROPERTY_OVERWRITEABLE_FLAGS =(
		PROPERTY_FLAG_VISIBLE
		| PROPERTY_FLAG_VALIDATE
		| PROPERTY_FLAG_NOT_EMPTY
		| PROPERTY_FLAG_ALWAYS_VALID
		| PROPERTY_FLAG_ADD_TO_PATH
		| PROPERTY_FLAG_HEX_FORMAT
		| PROPERTY_FLAG_OCT_FORMAT
		| PROPERTY_FLAG_ENVIRONMENT);
											 
	/** Flags written by toXML */
	protected static final long PROPERTY_SAVE_FLAGS = ( // @formatter:off
	  PROPERTY_FLAG_INHERITABLE
	  | PROPERTY_FLAG_RECURSIVE
	  | PROPERTY_FLAG_VISIBLE
	  | PROPERTY_FLAG_INHERITED
	  | PROPERTY_FLAG_VALIDATE
	  | PROPERTY_FLAG_NOT_EMPTY
	  | PROPERTY_FLAG_OVERWRITTEN
	  | PROPERTY_FLAG_READ_ONLY
	  | PROPERTY_FLAG_OVERWRITE_FLAGS
	  | PROPERTY_FLAG_ALWAYS_VALID
	  | PROPERTY_FLAG_ADD_TO_PATH
	  | PROPERTY_FLAG_HEX_FORMAT
	  | PROPERTY_FLAG_OCT_FORMAT
	  | PROPERTY_FLAG_NOT_ACTIVE
	  | PROPERTY_FLAG_ENVIRONMENT
	  | PROPERTY_FLAG_LIST
	  | PROPERTY_FLAG_SYSTEM
	  | PROPERTY_FLAG_INTERNAL
	); // @formatter:on

	protected static final long PROPERTY_OVERWRITE_FLAGS = 
	  PROPERTY_FLAG_VISIBLE
	  | PROPERTY_FLAG_VALIDATE
	  | PROPERTY_FLAG_NOT_EMPTY
	  | PROPERTY_FLAG_READ_ONLY
	;

	/**
	 * Created once in the constructor; setFlags resets its bits rather than swapping in a new
	 * object.
	 */
	protected Bitmask fFlags = null;
	/**
	 * Default value as text, or null when there is none. A null value makes isFactoryValue true
	 * and makes restoreFactoryValue do nothing.
	 */
	protected String fFactoryValue;

	// @formatter:on

	// ----------------------------------------------------------------------------------
	// P u b l i c
	// ----------------------------------------------------------------------------------

	public Property(long flags, String factoryValue) {
		fFactoryValue = factoryValue;
		fFlags = new Bitmask(flags);
	}

	public abstract Object clone();

	/**
	 * clone in the shown subclasses leaves the factory text out, so it is copied back before
	 * setValue puts the default in. If this property is inherited, setValue also marks the copy
	 * OVERWRITTEN.
	 */
	Property getFactoryProperty() {
		Property e = (Property) clone();
		e.fFactoryValue = fFactoryValue;
		e.setValue(fFactoryValue);
		return e;
	}

	public void restoreFactoryValue() {
		// Compares by text form, so a number with factory text "10" that is shown in hex as 0x0A
		// counts as changed and is set again.
		if (fFactoryValue != null && !isFactoryValue()) {
			setValue(fFactoryValue);
		}
	}

	public String getFactoryValue() {
		return fFactoryValue;
	}

	public boolean isFactoryValue() {
		if (fFactoryValue != null) {
			return fFactoryValue.equals(toString());
		} else {
			return true;
		}
	}

	/**
	 * Starts with the raw flags in hex and then names each set bit, joined by commas; for example,
	 * 0x15 gives "(0x15) Inheritable, Visible, Validate". Either format bit yields "FormatFlag".
	 */
	public String getFlagsAsString() {
		String name = "(" + NumberProperty.toHexString(getFlags()) + ") ";
		boolean flagIsSet = false;

		if (fFlags.isSet(PROPERTY_FLAG_INHERITABLE)) {
			name += "Inheritable";
			flagIsSet = true;
		}
		if (fFlags.isSet(PROPERTY_FLAG_RECURSIVE)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "Recursive";
		}
		if (fFlags.isSet(PROPERTY_FLAG_VISIBLE)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "Visible";
		}
		if (fFlags.isSet(PROPERTY_FLAG_INHERITED)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "Inherited";
		}
		if (fFlags.isSet(PROPERTY_FLAG_VALIDATE)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "Validate";
		}
		if (fFlags.isSet(PROPERTY_FLAG_NOT_EMPTY)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "NotEmpty";
		}
		if (fFlags.isSet(PROPERTY_FLAG_OVERWRITTEN)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "Overwritten";
		}
		if (fFlags.isSet(PROPERTY_FLAG_READ_ONLY)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "ReadOnly";
		}
		if (fFlags.isSet(PROPERTY_FLAG_OVERWRITE_FLAGS)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "OverwriteFlags";
		}
		if (fFlags.isSet(PROPERTY_FLAG_ALWAYS_VALID)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "AlwaysValid";
		}
		if (fFlags.isSet(PROPERTY_FLAG_IS_INVALID)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "IsInvalid";
		}
		if (fFlags.isSet(PROPERTY_FLAG_IS_VALID)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "IsValid";
		}
		if (fFlags.isSet(PROPERTY_FLAG_NOT_ACTIVE)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "NotActive";
		}
		if (fFlags.isSet(PROPERTY_FLAG_ENVIRONMENT)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "Environment";
		}
		if (fFlags.isSet(PROPERTY_FLAG_HEX_FORMAT) || fFlags.isSet(PROPERTY_FLAG_OCT_FORMAT)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "FormatFlag";
		}

		if (fFlags.isSet(PROPERTY_FLAG_LIST)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "List";
		}
		if (fFlags.isSet(PROPERTY_FLAG_VOLATILE)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "Volatile";
		}
		if (fFlags.isSet(PROPERTY_FLAG_SYSTEM)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "System";
		}
		if (fFlags.isSet(PROPERTY_FLAG_INTERNAL)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "Internal";
		}
		if (fFlags.isSet(PROPERTY_FLAG_NO_EXPAND)) {
			if (flagIsSet) {
				name += ", ";
			} else {
				flagIsSet = true;
			}
			name += "NoExpand";
		}

		return name;
	}

	public long getFlags() {
		return fFlags.get();
	}

	/**
	 * Replaces every bit, including the cached validation result and the inherited and overwritten
	 * markers.
	 */
	void setFlags(long flags) {
		fFlags.reset(flags);
	}

	public abstract String getType();

	public boolean isSet(long flag) {
		return fFlags.isSet(flag);
	}

	public boolean isInheritable() {
		return fFlags.isSet(PROPERTY_FLAG_INHERITABLE);
	}

	public boolean isRecursive() {
		return fFlags.isSet(PROPERTY_FLAG_RECURSIVE);
	}

	public boolean isVisible() {
		return fFlags.isSet(PROPERTY_FLAG_VISIBLE);
	}

	public boolean isInherited() {
		return fFlags.isSet(PROPERTY_FLAG_INHERITED);
	}

	public boolean isValidate() {
		return fFlags.isSet(PROPERTY_FLAG_VALIDATE);
	}

	/**
	 * A property counts as overwritten once its value was replaced or when it carries
	 * OVERWRITE_FLAGS.
	 */
	public boolean isOverwritten() {
		return (fFlags.isSet(PROPERTY_FLAG_OVERWRITTEN) || fFlags
				.isSet(PROPERTY_FLAG_OVERWRITE_FLAGS));
	}

	public boolean isSystem() {
		return (fFlags.isSet(PROPERTY_FLAG_SYSTEM));
	}

	public boolean isInternal() {
		return (fFlags.isSet(PROPERTY_FLAG_INTERNAL));
	}

	public boolean isNotEmpty() {
		return fFlags.isSet(PROPERTY_FLAG_NOT_EMPTY);
	}

	public boolean isOverwriteFlags() {
		return fFlags.isSet(PROPERTY_FLAG_OVERWRITE_FLAGS);
	}

	public boolean isAlwaysValid() {
		return fFlags.isSet(PROPERTY_FLAG_ALWAYS_VALID);
	}

	public boolean isEnvironment() {
		return fFlags.isSet(PROPERTY_FLAG_ENVIRONMENT);
	}

	public boolean isAddToPath() {
		return fFlags.isSet(PROPERTY_FLAG_ADD_TO_PATH);
	}

	public boolean isValid() {
		return true;
	}

	/**
	 * File and directory values come back as a File, whose empty path prints as "", so those
	 * values count as empty too.
	 */
	public boolean isEmpty() {
		return getValue() == null || getValue().toString().length() == 0;
	}

	/**
	 * Because && binds tighter than ||, this is true for LIST, or for a StringProperty that has
	 * the multiline bit.
	 */
	public boolean isList() {
		return fFlags.isSet(PROPERTY_FLAG_LIST)
				|| this instanceof StringProperty
				&& fFlags.isSet(PROPERTY_FLAG_MULTILINE_FORMAT);
	}

	/**
	 * Clearing both cached flags makes the next validate call check the value again.
	 */
	void invalidate() {
		fFlags.clear(PROPERTY_FLAG_IS_INVALID | PROPERTY_FLAG_IS_VALID);
	}

	/**
	 * Does nothing here; the file and directory base class overrides it to check the path on disk.
	 */
	void validate(String projectPath, PropertyList properties) {
	}

	/**
	 * ALWAYS_VALID silences both checks. A VALIDATE property counts as an error whenever IS_VALID
	 * is not set, for instance when validate has never set it.
	 */
	public boolean hasError() {
		if (isAlwaysValid()) {
			return false;
		}

		if (isNotEmpty() && isEmpty()) {
			return true;
		} else if (isValidate() && fFlags.isNotSet(PROPERTY_FLAG_IS_VALID)) {
			return true;
		}
		return false;
	}

	/**
	 * This check and the next two return false in every case.
	 */
	public boolean hasWarning() {
		if (isAlwaysValid()) {
			return false;
		}
		return false;
	}

	public boolean hasInformation() {
		if (isAlwaysValid()) {
			return false;
		}
		return false;
	}

	public boolean hasQuestion() {
		if (isAlwaysValid()) {
			return false;
		}
		return false;
	}

	/**
	 * Sorts inherited entries first, then overwritten ones, then the rest. An inherited property
	 * that was later set still ranks as inherited, because isInherited is tested first. For
	 * example, overwritten against inherited gives 1, and overwritten against plain gives -1.
	 * Arguments that are not a Property fall back to comparing text forms.
	 */
	public int compareTo(Object o) {
		if (o instanceof Property) {
			Property p = (Property) o;
			if (isInherited()) {
				if (p.isInherited()) {
					return 0;
				} else {
					return -1;
				}
			} else if (isOverwritten()) {
				if (p.isOverwritten()) {
					return 0;
				} else {
					if (p.isInherited()) {
						return 1;
					} else {
						return -1;
					}
				}
			} else {
				if (p.isOverwritten()) {
					return 1;
				}
				if (p.isInherited()) {
					return 1;
				}
			}
		} else {
			return toString().compareTo(o.toString());
		}
		return 0;
	}

	/**
	 * Takes a Property, so it overloads rather than overrides Object.equals and is chosen only
	 * when the argument's static type is Property.
	 */
	public abstract boolean equals(Property property);

	public abstract void setValue(Object value);

	public abstract Object getValue();

	/**
	 * Subclasses write the flags masked by PROPERTY_SAVE_FLAGS, which omits IS_VALID, IS_INVALID,
	 * VOLATILE and NO_EXPAND, so those bits are not stored in the XML.
	 */
	abstract XMLWriter.Node toXML(XMLWriter.Node p, String name);

	/**
	 * In the shown subclasses, returns a copy with inheritFlags and the factory text, or null when
	 * INHERITABLE is not set.
	 */
	protected abstract Property inherit();

	/**
	 * Clears the cached validation result after setValue, because the Boolean and Number setters
	 * do not clear it. Returns this so calls can be chained.
	 */
	public Property overwrite(Object value) { 
		setValue(value);
		fFlags.clear(PROPERTY_FLAG_IS_INVALID | PROPERTY_FLAG_IS_VALID);
		return this;
	}

	public Property overwrite(Object value, long flagsToClear, long flagsToSet) {
		Property r = overwrite(value);
		// Clearing runs before setting, so a bit named in both masks ends up set.
		fFlags.clear(flagsToClear);
		fFlags.set(flagsToSet);
		return r;
	}

	/**
	 * The child keeps the settings but not the source's overwrite markers or ALWAYS_VALID. If the
	 * source was always valid, its IS_VALID may have come from that shortcut, so the cached result
	 * is dropped too. For example, 0x2000241 becomes 0x9.
	 */
	protected long inheritFlags() {
		long f = fFlags.get()
				| PROPERTY_FLAG_INHERITED;
		f &= ~(PROPERTY_FLAG_OVERWRITTEN
			| PROPERTY_FLAG_OVERWRITE_FLAGS
			| PROPERTY_FLAG_ALWAYS_VALID);
		if (isAlwaysValid()) {
			f &= ~(PROPERTY_FLAG_IS_VALID
				   | PROPERTY_FLAG_IS_INVALID);
		}
		return f;
	}

	/**
	 * Returns the current bits plus both the inherited and overwritten markers; no bit is removed.
	 */
	protected long overwriteFlags() {
		return fFlags.get()
				| PROPERTY_FLAG_INHERITED
				| PROPERTY_FLAG_OVERWRITTEN;
	}
}
