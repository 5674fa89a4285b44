package com.obbebex.ite.reqif.impl.wrapper;

import com.obbebex.ite.reqif.api.MappingType;

import java.util.Date;

import org.eclipse.rmf.reqif10.AttributeValue;

/**
 * Gives uniform access to one ReqIF attribute value. Conversions that a type does not support
 * throw a RuntimeException rather than returning null.
 */
public interface ValueWrapper {

    String getStringValue();
    
    Object getOriginalValue();
    
    Integer getIntegerValue();
    
    String getFieldName();
    
    /**
     * Callers should check this before the conversions, several of which dereference the value
     * directly.
     */
    boolean isValueEmpty();
    
    AttributeValue getAttributeValue();
    
    /**
     * 
     * @return mapping type
     */
    MappingType getMappingType();

    /**
     * @see WrapperFactory#createValueWrapper(AttributeValue) 
     * @return the value as Boolean
     */
    Boolean getBooleanValue();
    
    /**
     * @see WrapperFactory#createValueWrapper(AttributeValue)
     * @return the value as Date
     */
    Date getDateValue();

    /**
     * @see WrapperFactory#createValueWrapper(AttributeValue)
     * @return the value as Double (floating-point)
     */
    Double getRealValue();
    
}
