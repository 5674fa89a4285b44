/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeDefinition of the Eclipse RMF ReqIF 1.0 model:
 * an attribute of a spec type (ATTRIBUTE-DEFINITION-<kind>), with its datatype (TYPE) and its DEFAULT-VALUE.
 * The subclass gives the kind.
 */
package org.eclipse.rmf.reqif10;

public abstract class AttributeDefinition extends Identifiable
{
    private DatatypeDefinition type;

    private AttributeValue defaultValue;

    public DatatypeDefinition getType()
    {
        return type;
    }

    public void setType(DatatypeDefinition type)
    {
        this.type = type;
    }

    public AttributeValue getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(AttributeValue defaultValue)
    {
        this.defaultValue = defaultValue;
    }
}
