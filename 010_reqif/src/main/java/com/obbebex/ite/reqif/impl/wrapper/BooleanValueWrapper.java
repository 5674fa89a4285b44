/*
 * Exposes a ReqIF boolean attribute value through the ValueWrapper conversions, mapping true and
 * false onto numbers and text.
 */
package com.obbebex.ite.reqif.impl.wrapper;

import com.obbebex.ite.reqif.api.MappingType;

import java.util.Date;

import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueBoolean;

public class BooleanValueWrapper implements ValueWrapper {

    // ========================================================================
    // Data.
    // ========================================================================
    private final AttributeValueBoolean attributeValue;

    // ========================================================================
    // Construction.
    // ========================================================================

    public BooleanValueWrapper(final AttributeValueBoolean attributeValue) {
        // A null value is refused here, so the getters can dereference it without checks.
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
        // Yields "true" or "false".
        return Boolean.toString(attributeValue.isTheValue());
    }

    @Override
    public Boolean getOriginalValue() {
        return attributeValue.isTheValue();
    }

    @Override
    public Integer getIntegerValue() {
        // true gives 1 and false gives 0; getRealValue below uses the same mapping as 1.0 and 0.0.
        return attributeValue.isTheValue() ? 1 : 0;
    }

    @Override
    public String getFieldName() {
        // The field name is the long name of the value's attribute definition.
        return attributeValue.getDefinition().getLongName();
    }

    @Override
    public boolean isValueEmpty() {	    
	    // A boolean holds one of two values, so it is never reported empty.
	    return false;
	}

	@Override
	public AttributeValue getAttributeValue() {
		return attributeValue;
	}

	@Override
	public MappingType getMappingType() {
		return MappingType.BOOLEAN;
	}

	@Override
	public Boolean getBooleanValue() {
	    return getOriginalValue();
	}

	@Override
	public Date getDateValue() {
		// A date cannot be read from a boolean; this throws a RuntimeException.
		throw new RuntimeException("NIY");
	}

	@Override
	public Double getRealValue() {
	    return attributeValue.isTheValue() ? 1.0 : 0.0;
	}

}
