/*
 * Double-valued attribute that is INHERITABLE by default and accepts text or a Double. An empty
 * string or null clears it, and clone copies its flags and value.
 */
package com.obbebex.tessy.model.attributes.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.RealAttribute;

import java.util.HashSet;

public class RealAttributeImpl extends AbstractAttribute<Double> implements RealAttribute {
    
    RealAttributeImpl(String name) {
        super(name, Attribute.Type.REAL);
        // default
        this.fFlags = new HashSet<Attribute.Flag>();
        this.fFlags.add(Attribute.Flag.INHERITABLE);
    }

    @Override
    public void setValue(Object value) {
        if (value instanceof String) {
            if (((String)value).length() > 0) {
                // Accepts Java floating-point text such as "1.5", "1e3" or "NaN"; other text
                // throws NumberFormatException.
                fValue = new Double((String)value);
            } else {
                fValue =  null;
            }
        } else if (value instanceof Double) {
            fValue = (Double)value;
        } else {
            // An Integer or Float is rejected, not widened.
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
        return fValue.toString();
    }

    @Override
	public RealAttributeImpl clone() {
        RealAttributeImpl result = new RealAttributeImpl(fName);
        result.fFlags = cloneFlags();        
        if (fValue != null) {
            result.fValue = new Double(fValue);
        }
        return result;
    }
    
}
