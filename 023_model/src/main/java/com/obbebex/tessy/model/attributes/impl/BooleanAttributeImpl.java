/*
 * Stores a nullable Boolean attribute value: setValue converts text or Boolean input, toString
 * prints null as an empty string, and clone copies the name, flags and value.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.BooleanAttribute;

public class BooleanAttributeImpl extends AbstractAttribute<Boolean> implements BooleanAttribute {

    /*package*/BooleanAttributeImpl(String name) {
        super(name, Attribute.Type.BOOLEAN);
    }

    @Override
    public void setValue(Object value) {
        // check value
        if (value instanceof String) {
            final String _value = (String)value;
            // An empty string clears the value to null, the same as a null argument.
            if (!_value.isEmpty()) {
                // "1" and "0" map to true and false; any other text goes to parseBoolean, which
                // gives true only for "true" in any letter case, so "yes" becomes false.
                if ("1".equals(_value)) {
                    fValue = new Boolean(true);
                } else if ("0".equals(_value)) {
                    fValue = new Boolean(false);
                } else {
                    // try to use java parser
                    try {
                        fValue = Boolean.parseBoolean(_value);
                    } catch (Throwable e) {
                        fValue =new Boolean(false);
                    }
                }
            } else {
                fValue = null;
            }
        } else if (value instanceof Boolean) {
            fValue = (Boolean)value;
        } else if (value == null ){
            fValue = null;
        } else {
            // Other types, such as an Integer 1, are rejected rather than converted.
            throw new RuntimeException("illegal argument `" + value.getClass().getName() + "`");
        }
    }

    @Override
    public String toString() {
        // An empty string here is read back as null by setValue.
        if (fValue == null) {
            return "";
        } else {
            return fValue.toString();
        }
    }

    @Override
    public BooleanAttributeImpl clone() {
        final BooleanAttributeImpl result = new BooleanAttributeImpl(fName);
        result.fFlags = cloneFlags();
        // A null value stays null in the copy.
        if (fValue != null) {
            result.fValue = new Boolean(fValue.booleanValue());
        }

        return result;
    }

}
