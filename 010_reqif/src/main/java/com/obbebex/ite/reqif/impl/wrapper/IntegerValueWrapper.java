/*
 * Exposes a ReqIF integer attribute value, held as a BigInteger, through the ValueWrapper
 * conversions as text, an int and a double; boolean and date reads throw.
 */
package com.obbebex.ite.reqif.impl.wrapper;

import com.obbebex.ite.reqif.api.MappingType;

import java.math.BigInteger;
import java.util.Date;

import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueInteger;

public class IntegerValueWrapper implements ValueWrapper {

    // ========================================================================
    // Data.
    // ========================================================================
    private final AttributeValueInteger attributeValue;

    // ========================================================================
    // Construction.
    // ========================================================================

    public IntegerValueWrapper(final AttributeValueInteger attributeValue) {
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
        // Decimal text of the BigInteger, for example "-42".
        return getOriginalValue().toString();
    }

    @Override
    public BigInteger getOriginalValue() {
        return attributeValue.getTheValue();
    }

    @Override
    public Integer getIntegerValue() {
        // intValue keeps only the low 32 bits, so 4294967301 (2^32 + 5) becomes 5 without any
        // error.
        return getOriginalValue().intValue();
    }

    @Override
    public String getFieldName() {
        // The field name is the long name of the attribute definition.
        return attributeValue.getDefinition().getLongName();
    }

    @Override
    public boolean isValueEmpty() {	    
	    // A null BigInteger counts as empty; the conversions above would fail on it, so check this
	    // first.
	    if( getOriginalValue() == null )
	        return true;
	    return false;
	}

	@Override
	public AttributeValue getAttributeValue() {
		return attributeValue;
	}

	@Override
	public MappingType getMappingType() {
		return MappingType.INTEGER;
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
	    // doubleValue rounds to the nearest double, so values beyond 2^53 may lose precision.
	    return getOriginalValue().doubleValue();
	}

}
