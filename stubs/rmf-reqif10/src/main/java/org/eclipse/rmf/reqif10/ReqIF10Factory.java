/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.ReqIF10Factory of the Eclipse RMF ReqIF 1.0 model: makes
 * the new model elements its callers add to a loaded file, each with a fresh identifier.
 */
package org.eclipse.rmf.reqif10;

public class ReqIF10Factory
{
    public static final ReqIF10Factory eINSTANCE = new ReqIF10Factory();

    protected ReqIF10Factory()
    {
    }

    public AttributeValueString createAttributeValueString()
    {
        return new AttributeValueString();
    }

    public AttributeDefinitionString createAttributeDefinitionString()
    {
        return new AttributeDefinitionString();
    }

    public DatatypeDefinitionString createDatatypeDefinitionString()
    {
        return new DatatypeDefinitionString();
    }
}
