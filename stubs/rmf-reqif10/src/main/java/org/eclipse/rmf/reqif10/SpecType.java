/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.SpecType of the Eclipse RMF ReqIF 1.0 model: a type of
 * spec elements with its attribute definitions (SPEC-ATTRIBUTES). The element name tells which kind it is:
 * SPEC-OBJECT-TYPE and SPECIFICATION-TYPE have their subclasses, SPEC-RELATION-TYPE and RELATION-GROUP-TYPE
 * are plain spec types.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class SpecType extends Identifiable
{
    private final String elementName;

    private final EList<AttributeDefinition> specAttributes = new BasicEList<AttributeDefinition>();

    public SpecType(String elementName)
    {
        this.elementName = elementName;
    }

    /** SPEC-OBJECT-TYPE, SPECIFICATION-TYPE, SPEC-RELATION-TYPE or RELATION-GROUP-TYPE. */
    public String getElementName()
    {
        return elementName;
    }

    public EList<AttributeDefinition> getSpecAttributes()
    {
        return specAttributes;
    }
}
