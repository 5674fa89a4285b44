/*
 * Exposes a ReqIF real attribute value through the ValueWrapper conversions as text, a truncated
 * int and a double; boolean and date reads throw.
 */
package com.obbebex.ite.reqif.impl.wrapper;

import com.obbebex.ite.reqif.api.MappingType;

import java.util.Date;

import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueReal;

public class RealValueWrapper implements ValueWrapper {

    // ========================================================================
    // Data.
    // ========================================================================
    private final AttributeValueReal attributeValue;

    // ========================================================================
    // Construction.
    // ========================================================================

    public RealValueWrapper(final AttributeValueReal attributeValue) {
        // Null values are rejected, so the getters dereference the value without checks.
        if(attributeValue==null) {
            throw new IllegalArgumentException();
        }
        this.attributeValue = attributeValue;
    }


    // ========================================================================
    // Queries.
    // ========================================================================

    @Override
    public String getStringValue() {
        // Double.toString gives, for example, "2.5", or "1.0E10" for 10000000000.
        return Double.toString(attributeValue.getTheValue());
    }

    @Override
    public Double getOriginalValue() {
        return attributeValue.getTheValue();
    }

    @Override
    public Integer getIntegerValue() {
        // intValue truncates toward zero: 2.9 gives 2 and -2.9 gives -2, and values beyond the int
        // range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
        return getOriginalValue().intValue();
    }

    @Override
    public String getFieldName() {
        return attributeValue.getDefinition().getLongName();
    }

    @Override
    public boolean isValueEmpty() {	    
	    // Never reported empty, whatever number is stored.
	    return false;
	}

	@Override
	public AttributeValue getAttributeValue() {
		return attributeValue;
	}

	@Override
	public MappingType getMappingType() {
		return MappingType.REAL;
	}

	@Override
	public Boolean getBooleanValue() {
        throw new RuntimeException("NIY");
    }

	@Override
	public Date getDateValue() {
		throw new RuntimeException("NIY");
	}

	@Override
	public Double getRealValue() {
	   // Returns the stored number unchanged, boxed as a Double.
	   return getOriginalValue();
	}

}
