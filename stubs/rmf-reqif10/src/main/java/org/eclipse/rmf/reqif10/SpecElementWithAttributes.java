/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.SpecElementWithAttributes of the Eclipse RMF ReqIF 1.0
 * model: a spec object, relation or specification, with its spec type (TYPE) and its attribute VALUES.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public abstract class SpecElementWithAttributes extends Identifiable
{
    private final EList<AttributeValue> values = new BasicEList<AttributeValue>();

    private SpecType type;

    public EList<AttributeValue> getValues()
    {
        return values;
    }

    public SpecType getType()
    {
        return type;
    }

    public void setType(SpecType type)
    {
        this.type = type;
    }
}
