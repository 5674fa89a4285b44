package com.obbebex.ee.property;

import com.obbebex.ee.util.XMLWriter;

/**
 * This class represents a String.
 *
 */
public class StringProperty extends Property {



    /**
     * Holds no members.
     */
    public static class List {
    }    
    
    private String fValue = null;
    
    public StringProperty(String value, String factoryValue) {
    	this(PROPERTY_FLAG_INHERITABLE,value,factoryValue);
    }
    
	/**
	 * Create a new string property.
	 */
	public StringProperty(long flags, String value, String factoryValue) {
		super(flags,factoryValue);
		// Null is stored as an empty string, so fValue is never null and equals() can call it
		// without a check.
		fValue=(value==null)?"":value;
	}

	/**
	 * Return whether the given property equals this property.
	 */
	public boolean equals(Property property) {
		if (property instanceof StringProperty) {
			return fValue.equals(((StringProperty) property).fValue);
		} else {
			return false;
		}
	}

	/**
	 * Get the type of this property.
	 */
	public String getType() {
		return "String";
	}

	/**
	 * Clone this property.
	 */
	public Object clone() {
		// The copy keeps flags and value but not the factory value.
		return new StringProperty(fFlags.get(),fValue, null);
	}

	/**
	 * Return a inherit property based on this property.
	 */
	protected Property inherit() {
		if (isInheritable()) {
			// Unlike clone, an inherited copy keeps the factory value and takes inheritFlags() in
			// place of the current flags.
			return new StringProperty(inheritFlags(),fValue,fFactoryValue);
		} else {
			return null;
		}
	}

	/**
	 * Get the value of the property as a String.
	 */
	public Object getValue() {
		return fValue;
	}

	/**
	 * Set the value of the property as a String.
	 */
	public void setValue(Object value) {
		// an inherited property gets marked as overwritten.
		if (isInherited()) {
			// Sets flag 64 so the property reads as overwritten even though it is still inherited.
			fFlags.set(Property.PROPERTY_FLAG_OVERWRITTEN);
		}
		// A null value throws NullPointerException before anything is stored.
		fValue=value.toString();
	}

	/**
	 * Return a string representation of the value of the property.
	 */
	public String toString() {
		if (fValue!=null && fValue.length()>0) {
			return fValue;
		} else {
			return "";
		}
	}
	
	/**
	 * Returns the node object that represents this.
	 */
	XMLWriter.Node toXML(XMLWriter.Node propertyObjectNode, String propertyName) {
		XMLWriter.Node node=propertyObjectNode.addChild("property");
		node.addAttribute(new XMLWriter.Attribute("type","String"));
		node.addAttribute(new XMLWriter.Attribute("name",propertyName));
		node.addAttribute(new XMLWriter.Attribute("value",fValue));
		// Only the flag bits in this mask are saved; any other bits are lost on write.
		node.addAttribute(new XMLWriter.Attribute("flags", NumberProperty.toHexString(fFlags.get() & Property.PROPERTY_SAVE_FLAGS)));
		return node;
	}	
}
