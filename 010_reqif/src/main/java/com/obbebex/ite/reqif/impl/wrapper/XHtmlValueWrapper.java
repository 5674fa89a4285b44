/*
 * Adapts one ReqIF XHTML attribute value to ValueWrapper, reading the string, original value and
 * field name from the wrapped value and its definition, and always reporting the XHTML mapping
 * type.
 */
package com.obbebex.ite.reqif.impl.wrapper;

import com.obbebex.ite.reqif.api.MappingType;

import java.util.Date;

import org.eclipse.rmf.reqif10.AttributeValue;
import org.eclipse.rmf.reqif10.AttributeValueXHTML;

/**
 * Wraps a ReqIF XHTML value; its string is the XHTML markup. Both null and "" count as empty.
 */
public class XHtmlValueWrapper implements ValueWrapper {

    /**
     * Never null, because the constructor refuses null, so every getter reads it without a check.
     */
    private final AttributeValueXHTML attributeValue;

    public XHtmlValueWrapper(final AttributeValueXHTML attributeValue) {
        if(attributeValue==null) {
            throw new IllegalArgumentException();
        }
        this.attributeValue = attributeValue;
    }

    @Override
    public String getStringValue() {
        // The string form is the raw markup with no tags stripped, the same text getOriginalValue
        // returns.
        return getOriginalValue();
    }

    @Override
    public String getOriginalValue() {
        return attributeValue.getTheValue();
    }

    @Override
    public Integer getIntegerValue() {
        throw new RuntimeException("NIY");
    }

    @Override
    public String getFieldName() {
        // The name comes from the long name of the value's definition, so values of one definition
        // share a field name.
        return attributeValue.getDefinition().getLongName();
    }

    @Override
    public boolean isValueEmpty() {
        return getOriginalValue() == null || getOriginalValue().isEmpty();
    }

    @Override
    public AttributeValue getAttributeValue() {
        return attributeValue;
    }

    @Override
    public MappingType getMappingType() {
        return MappingType.XHTML;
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
        throw new RuntimeException("NIY");
    }

}
