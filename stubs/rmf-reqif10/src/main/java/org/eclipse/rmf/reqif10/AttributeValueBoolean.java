/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeValueBoolean of the Eclipse RMF ReqIF 1.0
 * model: a boolean value (ATTRIBUTE-VALUE-BOOLEAN), THE-VALUE being an xsd:boolean.
 */
package org.eclipse.rmf.reqif10;

public class AttributeValueBoolean extends AttributeValue
{
    public boolean isTheValue()
    {
        String value = getLexicalValue();
        return "true".equals(value) || "1".equals(value);
    }
}
