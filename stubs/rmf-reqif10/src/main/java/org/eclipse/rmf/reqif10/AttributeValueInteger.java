/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeValueInteger of the Eclipse RMF ReqIF 1.0
 * model: an integer value (ATTRIBUTE-VALUE-INTEGER); null when THE-VALUE is not set.
 */
package org.eclipse.rmf.reqif10;

import java.math.BigInteger;

public class AttributeValueInteger extends AttributeValue
{
    public BigInteger getTheValue()
    {
        String value = getLexicalValue();
        return value == null ? null : new BigInteger(value.trim());
    }
}
