/*
 * Holds a boolean setting as a Boolean and turns any text into a value with Boolean.parseBoolean,
 * so only "true" in any letter case gives true. The string constructor reads a null or empty
 * factory text as false. clone drops the factory text, while inherit keeps it and takes its flags
 * from inheritFlags.
 */
package com.obbebex.ee.property;

import com.obbebex.ee.util.XMLWriter;

public class BooleanProperty extends Property {
	private Boolean fValue;

	public BooleanProperty(String factoryValue, String value) {
		this(PROPERTY_FLAG_INHERITABLE, factoryValue, value);
	}

	public BooleanProperty(Boolean factoryValue, String value) {
		this(PROPERTY_FLAG_INHERITABLE, factoryValue, value);
		fValue = factoryValue;
	}

	public BooleanProperty(long flags, Boolean factoryValue, String value) {
		super(flags, value);
		fValue = factoryValue;
	}

	public BooleanProperty(long flags, String factoryValue, String value) {
		// Example: "TRUE" gives true, while "yes" and "" both give false.
		this(flags
				, factoryValue == null || factoryValue.length() == 0 ? new Boolean(false) : Boolean.parseBoolean(factoryValue)
				, value);
	}

	public boolean equals(Property property) {
		if (property instanceof BooleanProperty) {
			BooleanProperty param = (BooleanProperty) property;
			return fValue.equals(param.fValue);
		}
		return false;
	}

	public String getType() {
		return "Boolean";
	}

	public Object clone() {
		// The copy is built with no factory text, and getFactoryProperty in Property sets it back
		// afterwards.
		return new BooleanProperty(fFlags.get(), fValue, null);
	}

	/**
	 * An inherited property is marked as overwritten before the value is stored. value must be
	 * non-null, since its toString is what gets parsed.
	 */
	public void setValue(Object value) {
		if (isInherited()) {
			fFlags.set(PROPERTY_FLAG_OVERWRITTEN);
		}
		fValue = Boolean.parseBoolean(value.toString());
	}

	public Object getValue() {
		return fValue;
	}

	public String toString() {
		return fValue.toString();
	}

	protected Property inherit() {
		if (isInheritable()) {
			return new BooleanProperty(inheritFlags(), fValue, fFactoryValue);
		} else {
			return null;
		}
	}
	XMLWriter.Node toXML(XMLWriter.Node parent, String name) {
		XMLWriter.Node r = parent.addChild("property");
		r.addAttribute(new XMLWriter.Attribute("type", "Boolean"));
		r.addAttribute(new XMLWriter.Attribute("name", name));
		r.addAttribute(new XMLWriter.Attribute("value", Boolean.toString(fValue)));
		r.addAttribute(new XMLWriter.Attribute("flags", NumberProperty.toHexString(fFlags.get() & Property.PROPERTY_SAVE_FLAGS)));
		return r;
	}
}
