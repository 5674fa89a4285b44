/*
 * Exposes a ReqIF date attribute value, stored as a GregorianCalendar, through the ValueWrapper
 * conversions. The text and Date forms come from the calendar's instant, while integer, boolean
 * and real reads throw.
 */
package com.obbebex.ite.reqif.impl.wrapper;

import com.obbebex.ite.reqif.api.MappingType;

import java.util.Date;
import java.util.GregorianCalendar;

import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueDate;

public class DateValueWrapper implements ValueWrapper {

    // ========================================================================
    // Data.
    // ========================================================================
    private final AttributeValueDate attributeValue;

    // ========================================================================
    // Construction.
    // ========================================================================

    public DateValueWrapper(final AttributeValueDate attributeValue) {
        // A null value is rejected up front, while a null calendar inside it is allowed.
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
        // Formats the calendar's instant with Date.toString, which renders it in the default time
        // zone.
        return getOriginalValue().getTime().toString();
    }

    @Override
    public GregorianCalendar getOriginalValue() {
        // May be null; isValueEmpty reports exactly that case.
        return attributeValue.getTheValue();
    }

    @Override
    public Integer getIntegerValue() {
        // A date has no integer form; callers read NumberFormatException as "not a number".
        throw new NumberFormatException("Date is not an integer: " + getStringValue());
    }

    @Override
    public String getFieldName() {
        return attributeValue.getDefinition().getLongName();
    }

    @Override
    public boolean isValueEmpty() {	    
	    // Check this first, since getStringValue and getDateValue dereference the calendar.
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
		return MappingType.DATE;
	}

	@Override
	public Boolean getBooleanValue() {
        // A boolean cannot be read from a date; this throws a RuntimeException, and so does
        // getRealValue.
        throw new RuntimeException("NIY");
    }

	@Override
	public Date getDateValue() {
	    // Converts the calendar to a Date that holds the same instant.
	    return getOriginalValue().getTime();
	}

	@Override
	public Double getRealValue() {
        throw new RuntimeException("NIY");
    }

}
