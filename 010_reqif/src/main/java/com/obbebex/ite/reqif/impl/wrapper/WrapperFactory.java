/*
 * Picks the ValueWrapper implementation that matches the concrete ReqIF attribute value type, so
 * callers such as ValueMap.add can read any value through one interface.
 */
package com.obbebex.ite.reqif.impl.wrapper;

import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueBoolean;
import org.eclipse.rmf.reqif10.AttributeValueDate;
import org.eclipse.rmf.reqif10.AttributeValueEnumeration;
import org.eclipse.rmf.reqif10.AttributeValueInteger;
import org.eclipse.rmf.reqif10.AttributeValueReal;
import org.eclipse.rmf.reqif10.AttributeValueString;
import org.eclipse.rmf.reqif10.AttributeValueXHTML;

public class WrapperFactory {

    /**
     * Creates Value Wrapper.
     * 
     * @param attributeValue value
     * @return Value Wrapper
     */
    public static ValueWrapper createValueWrapper(final AttributeValue attributeValue) {
        // Creates ValueWrapper
        if(attributeValue==null)
            throw new IllegalArgumentException("AttributeValue is null.");
        // Checks run in this order and the first matching type wins. A null value throws
        // IllegalArgumentException above, so each wrapper constructor's own null check never fires
        // from here. A type outside these seven throws a RuntimeException, so any new value kind
        // needs its own branch here.
        if(attributeValue instanceof AttributeValueString)
            return new StringValueWrapper((AttributeValueString)attributeValue);
        else if(attributeValue instanceof AttributeValueReal)
            return new RealValueWrapper((AttributeValueReal)attributeValue);
        else if(attributeValue instanceof AttributeValueInteger)
            return new IntegerValueWrapper((AttributeValueInteger)attributeValue);
        else if(attributeValue instanceof AttributeValueDate) 
            return new DateValueWrapper((AttributeValueDate)attributeValue);
        else if(attributeValue instanceof AttributeValueBoolean) 
            return new BooleanValueWrapper((AttributeValueBoolean)attributeValue);
        else if(attributeValue instanceof AttributeValueEnumeration)
            return new EnumValueWrapper((AttributeValueEnumeration)attributeValue);
        else if(attributeValue instanceof AttributeValueXHTML)
            return new XHtmlValueWrapper((AttributeValueXHTML)attributeValue);
        else
            throw new RuntimeException("Bug: Unsupported AttributeValue instance: " + attributeValue);
    }

}
