/*
 * Exposes a ReqIF string attribute value through the ValueWrapper conversions, parsing the text
 * into an int, boolean or double on demand; date reads throw.
 */
package com.obbebex.ite.reqif.impl.wrapper;

import com.obbebex.ite.reqif.api.MappingType;

import java.util.Date;

import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueString;

public class StringValueWrapper implements ValueWrapper {

    // ========================================================================
    // Data.
    // ========================================================================
    private final AttributeValueString attributeValue;

    // ========================================================================
    // Construction.
    // ========================================================================

    public StringValueWrapper(final AttributeValueString attributeValue) {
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
        // The raw text, which may be null.
        return getOriginalValue();
    }

    @Override
    public String getOriginalValue() {
        return attributeValue.getTheValue();
    }

    @Override
    public Integer getIntegerValue() {
        // Integer.parseInt turns "42" into 42, while "4.2", "" or null throw
        // NumberFormatException.
        return Integer.parseInt(getOriginalValue());
    }

    @Override
    public String getFieldName() {
        return attributeValue.getDefinition().getLongName();
    }

    @Override
    public boolean isValueEmpty() {	    
	    // Empty when the text is null or has length zero; text made only of whitespace is not
	    // empty.
	    if( getOriginalValue() != null && !getOriginalValue().isEmpty() )
	        return false;
	    return true;
	}

	@Override
	public AttributeValue getAttributeValue() {
		return attributeValue;
	}

	@Override
	public MappingType getMappingType() {
		return MappingType.STRING;
	}

	@Override
	public Boolean getBooleanValue() {
        // Boolean.parseBoolean ignores case: "TRUE" gives true, while "yes", "" or null give false
        // and never throw.
        return Boolean.parseBoolean(getOriginalValue());
    }

	@Override
	public Date getDateValue() {
		throw new RuntimeException("NIY");
	}

	@Override
	public Double getRealValue() {
	    // Double.parseDouble accepts forms such as "4.2" or "1e3" (1000.0); malformed text throws
	    // NumberFormatException and null throws NullPointerException.
	    return Double.parseDouble(getOriginalValue());
	}

}
