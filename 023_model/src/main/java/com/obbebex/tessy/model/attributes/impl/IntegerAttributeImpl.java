/*
 * Long-valued attribute that is INHERITABLE by default. It accepts decimal or hex text or a Long,
 * and prints in hex through XMLHelper when HEX_FORMAT is set.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.IntegerAttribute;
import com.obbebex.tessy.model.helper.XMLHelper;

import java.util.HashSet;

public class IntegerAttributeImpl extends AbstractAttribute<Long> implements IntegerAttribute {
    
    IntegerAttributeImpl(String name) {
        super(name, Attribute.Type.INTEGER);
        // default
        this.fFlags = new HashSet<Attribute.Flag>();
        this.fFlags.add(Attribute.Flag.INHERITABLE);
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            String _value = (String)value;
            if (_value.length() > 0) {
                int index;
                // Text after the first 'x' is read as hex. "0xFFFFFFFFFFFFFFFF" parses unsigned to
                // -1, and "0x-1" parses signed to -1. Bad text throws NumberFormatException.
                if (-1 != (index = _value.indexOf('x'))) {
                    String hex = _value.substring(index + 1);
                    fValue = hex.startsWith("-") ? Long.parseLong(hex, 16) : Long.parseUnsignedLong(hex, 16);
                } else {
                    fValue = Long.parseLong(_value);
                }
            } else {
                fValue =  null;
            }
        } else if (value instanceof Long) {
            fValue = (Long)value;
        } else {
            // Other number types such as Integer are rejected rather than converted.
            if (null != value) {
                throw new RuntimeException("illegal argument `" + value.getClass().getName() + "`");
            }
            fValue = null;
        }
    }

    @Override
    public String toString() {
        if (null == fValue) {
            return "";
        }
        if (fFlags.contains(Attribute.Flag.HEX_FORMAT)) {
            return XMLHelper.toHexString(fValue);
        }
        return fValue.toString();
        
    }

    @Override
	public IntegerAttributeImpl clone() {
        // The constructor installs the default flags; they are then replaced by a copy of this
        // attribute's flags.
        IntegerAttributeImpl result = new IntegerAttributeImpl(fName);
        result.fFlags = cloneFlags();        
        if (fValue != null) {
            result.fValue = new Long(fValue);
        }
        return result;
    }
    
}
