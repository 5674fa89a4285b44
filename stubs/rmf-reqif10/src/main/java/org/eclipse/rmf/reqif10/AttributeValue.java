/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeValue of the Eclipse RMF ReqIF 1.0 model: the
 * value of one attribute of a spec element (ATTRIBUTE-VALUE-<kind>), bound to its attribute definition
 * (DEFINITION). The value is kept as the XML attribute THE-VALUE in its lexical form; the subclass gives the
 * kind and reads it typed.
 */
package org.eclipse.rmf.reqif10;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public abstract class AttributeValue extends MinimalEObjectImpl.Container
{
    private final Map<String, String> xmlAttributes = new LinkedHashMap<String, String>();

    private AttributeDefinition definition;

    public AttributeDefinition getDefinition()
    {
        return definition;
    }

    public void setDefinition(AttributeDefinition definition)
    {
        this.definition = definition;
    }

    /** The XML attributes of the value by name (THE-VALUE, ...), as the persistence reads and writes them. */
    public Map<String, String> getXmlAttributes()
    {
        return xmlAttributes;
    }

    /**
     * Unlike RMF, no subclass has setTheValue; set THE-VALUE in this map.
     */
    protected String getLexicalValue()
    {
        return xmlAttributes.get("THE-VALUE");
    }
}
