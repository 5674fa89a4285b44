/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.DatatypeDefinitionString of the Eclipse RMF ReqIF 1.0
 * model: a string datatype (DATATYPE-DEFINITION-STRING) with its MAX-LENGTH.
 */
package org.eclipse.rmf.reqif10;

import java.math.BigInteger;

public class DatatypeDefinitionString extends DatatypeDefinition
{
    public DatatypeDefinitionString()
    {
        super("STRING");
    }

    public void setMaxLength(BigInteger maxLength)
    {
        setXmlAttribute("MAX-LENGTH", maxLength == null ? null : maxLength.toString());
    }
}
