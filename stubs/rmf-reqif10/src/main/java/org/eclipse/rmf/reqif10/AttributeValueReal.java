/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeValueReal of the Eclipse RMF ReqIF 1.0 model:
 * a real value (ATTRIBUTE-VALUE-REAL), THE-VALUE being an xsd:double; 0.0 when it is not set.
 */
package org.eclipse.rmf.reqif10;

public class AttributeValueReal extends AttributeValue
{
    public double getTheValue()
    {
        String value = getLexicalValue();
        return value == null ? 0.0 : Double.parseDouble(value.trim());
    }
}
