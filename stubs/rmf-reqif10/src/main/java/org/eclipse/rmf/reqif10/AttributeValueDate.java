/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeValueDate of the Eclipse RMF ReqIF 1.0 model:
 * a date value (ATTRIBUTE-VALUE-DATE), THE-VALUE being an xsd:dateTime; null when it is not set.
 */
package org.eclipse.rmf.reqif10;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class AttributeValueDate extends AttributeValue
{
    public GregorianCalendar getTheValue()
    {
        String value = getLexicalValue();
        if (value == null)
        {
            return null;
        }
        try
        {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim()).toGregorianCalendar();
        }
        catch (DatatypeConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
