/*
 * Exposes a ReqIF enumeration attribute value, a list of enum values, through the ValueWrapper
 * conversions. Text and integer reads use only the long name of the first selected value; boolean,
 * date and real reads throw.
 */
package com.obbebex.ite.reqif.impl.wrapper;

import com.obbebex.ite.reqif.api.MappingType;

import java.util.Date;

import org.eclipse.emf.common.util.EList;
import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueEnumeration;
import org.eclipse.rmf.reqif10.EnumValue;

public class EnumValueWrapper implements ValueWrapper {

    // ========================================================================
    // Data.
    // ========================================================================
    private final AttributeValueEnumeration attributeValue;

    // ========================================================================
    // Construction.
    // ========================================================================

    public EnumValueWrapper(final AttributeValueEnumeration attributeValue) {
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
        // Takes only the first element; on an empty list get(0) throws IndexOutOfBoundsException,
        // so check isValueEmpty first.
        return getOriginalValue().get(0).getLongName();
    }

    @Override
    public EList<EnumValue> getOriginalValue() {
        return attributeValue.getValues();
    }

    @Override
    public Integer getIntegerValue() {
        // Parses the first long name: "3" gives 3, while a name such as "High" throws
        // NumberFormatException.
        return Integer.parseInt(getOriginalValue().get(0).getLongName());
    }

    @Override
    public String getFieldName() {
        // The field name is the definition's long name, not the name of an enum value.
        return attributeValue.getDefinition().getLongName();
    }

    @Override
    public boolean isValueEmpty() {	    
	    // Empty when the list is null or has no elements.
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
		return MappingType.ENUM;
	}

	@Override
	public Boolean getBooleanValue() {
	    // Boolean, date and real reads all throw a RuntimeException for enumerations.
	    throw new RuntimeException("NIY");
	}

	@Override
	public Date getDateValue() {
		throw new RuntimeException("NIY");
	}

	@Override
	public Double getRealValue() {
		throw new RuntimeException("NIY");
	}

}
