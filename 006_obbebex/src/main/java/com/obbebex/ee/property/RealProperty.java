package com.obbebex.ee.property;

import com.obbebex.ee.util.XMLWriter;

/**
 * This class represents a 64bit real number.
 * 
 */
public class RealProperty extends Property {

	private Double fValue = null;

	/**
	 * Create a new real property.
	 */
	public RealProperty(String value, String factoryValue) {
		this(PROPERTY_FLAG_INHERITABLE, value, factoryValue);
	}

	public RealProperty(Double value, String factoryValue) {
		this(PROPERTY_FLAG_INHERITABLE, value, factoryValue);
	}

	/**
	 * Create a new real property.
	 */
	public RealProperty(long flags, String value, String factoryValue) {
		// A null or empty string gives a null value, while any other text that is not a number
		// throws NumberFormatException here.
		this(flags, (value == null || value.length() == 0) ? null : Double
				.valueOf(Double.parseDouble(value)), factoryValue);

	}

	/**
	 * Create a new real property.
	 */
	public RealProperty(long flags, Double value, String factoryValue) {
		super(flags, factoryValue);
		fValue = value;
	}

	/**
	 * Get the type of this property.
	 */
	public String getType() {
		return "Float";
	}

	/**
	 * Returns whether the given property equals this property.
	 */
	public boolean equals(Property property) {
		if (property instanceof RealProperty) {
			RealProperty property1 = (RealProperty) property;
			if (fValue != null && property1.fValue != null) {
				// Double.equals compares bit patterns, so NaN equals NaN and 0.0 differs from
				// -0.0.
				return (fValue.equals(property1.fValue)) ? true : false;
			} else if (fValue == null && property1.fValue == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Clone this property.
	 */
	public Object clone() {
		// The copy keeps flags and value but not the factory value.
		return new RealProperty(fFlags.get(), fValue, null);
	}

	/**
	 * Inherit this property.
	 */
	protected Property inherit() {
		if (isInheritable()) {
			// Unlike clone, an inherited copy keeps the factory value and takes inheritFlags() in
			// place of the current flags.
			return new RealProperty(inheritFlags(), fValue, fFactoryValue);
		} else {
			return null;
		}
	}

	/**
	 * Get the value of the property as a Double.
	 */
	public Object getValue() {
		return fValue;
	}

	/**
	 * Set the value of the property; unparsable values become 0.0.
	 */
	public void setValue(Object value) {
		// an inherited property gets marked as overwritten.
		if (isInherited()) {
			// Sets flag 64 so the property reads as overwritten even though it is still inherited.
			fFlags.set(Property.PROPERTY_FLAG_OVERWRITTEN);
		}
		try {
			// A null value throws NullPointerException here, which is not caught; only unparsable
			// text falls back to 0.0.
			fValue = Double.parseDouble(value.toString());
		} catch (NumberFormatException e) {
			fValue = new Double(0);
		}
	}

	/**
	 * Return a string representation of the value of the property.
	 */
	public String toString() {
		if (fValue == null)
			return "";
		else
			return fValue.toString();
	}

	/**
	 * Returns the node object that represents this.
	 */
	XMLWriter.Node toXML(XMLWriter.Node propertyObjectNode,
			String propertyName) {
		XMLWriter.Node node = propertyObjectNode.addChild("property");
		node.addAttribute(new XMLWriter.Attribute("type", "Real"));
		node.addAttribute(new XMLWriter.Attribute("name", propertyName));
		// An unset value is written as an empty string, which the String constructor reads back as
		// null.
		node.addAttribute(new XMLWriter.Attribute("value", toString()));
		node
				.addAttribute(new XMLWriter.Attribute("flags", NumberProperty
						.toHexString(fFlags.get() & Property.PROPERTY_SAVE_FLAGS)));
		return node;
	}
}
