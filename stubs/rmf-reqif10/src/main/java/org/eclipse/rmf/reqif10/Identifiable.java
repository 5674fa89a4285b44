/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.Identifiable of the Eclipse RMF ReqIF 1.0 model:
 * an element with an IDENTIFIER, a LONG-NAME, a DESC and a LAST-CHANGE. It keeps every XML attribute it
 * was read with (getXmlAttributes), so a saved file keeps them too. A new element gets a fresh identifier
 * and the current time as its last change.
 */
package org.eclipse.rmf.reqif10;

import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public abstract class Identifiable extends MinimalEObjectImpl.Container
{
    private final Map<String, String> xmlAttributes = new LinkedHashMap<String, String>();

    protected Identifiable()
    {
        xmlAttributes.put("IDENTIFIER", "_" + UUID.randomUUID());
        try
        {
            xmlAttributes.put("LAST-CHANGE", DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()).toXMLFormat());
        }
        catch (DatatypeConfigurationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public String getLongName()
    {
        return xmlAttributes.get("LONG-NAME");
    }

    public void setLongName(String longName)
    {
        setXmlAttribute("LONG-NAME", longName);
    }

    public void setDesc(String desc)
    {
        setXmlAttribute("DESC", desc);
    }

    /** The XML attributes of the element by name (IDENTIFIER, LONG-NAME, ...), as the persistence reads and writes them. */
    public Map<String, String> getXmlAttributes()
    {
        return xmlAttributes;
    }

    protected void setXmlAttribute(String name, String value)
    {
        if (value == null)
        {
            xmlAttributes.remove(name);
        }
        else
        {
            xmlAttributes.put(name, value);
        }
    }
}
