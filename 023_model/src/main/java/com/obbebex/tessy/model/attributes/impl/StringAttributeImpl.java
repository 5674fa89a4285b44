/*
 * String-valued attribute that is INHERITABLE by default. Any object is stored by its toString
 * text, and empty text is kept as null so both print as "".
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.StringAttribute;

import java.util.HashSet;

public class StringAttributeImpl extends AbstractAttribute<String> implements StringAttribute {
    
    StringAttributeImpl(String name) {
        super(name, Attribute.Type.STRING);
        // default
        this.fFlags = new HashSet<Attribute.Flag>();
        this.fFlags.add(Attribute.Flag.INHERITABLE);
    }

    @Override
    public void setValue(Object value) {
        // Any non-null object is stored as its text, so a Long 5 becomes "5"; an empty result is
        // treated like null.
        if (null == value) {
            fValue = null;
        } else if (value.toString().length() > 0) {            
            fValue = value.toString();
        } else {
            fValue = null;
        }
    }

    @Override
    public String toString() {
        if (null == fValue) {
            return "";
        }
        return fValue.toString();
    }

    @Override
	public StringAttributeImpl clone() {
        // The constructor installs the default flags; they are then replaced by a copy of this
        // attribute's flags.
        StringAttributeImpl result = new StringAttributeImpl(fName);
        result.fFlags = cloneFlags();        
        if (fValue != null) {
            result.fValue = new String(fValue);
        }
        return result;
    }
    
}
