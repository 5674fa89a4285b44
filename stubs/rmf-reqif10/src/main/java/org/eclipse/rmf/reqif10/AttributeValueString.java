/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeValueString of the Eclipse RMF ReqIF 1.0 model:
 * a string value (ATTRIBUTE-VALUE-STRING).
 */
package org.eclipse.rmf.reqif10;

public class AttributeValueString extends AttributeValue
{
    @Override
    public AttributeDefinitionString getDefinition()
    {
        return (AttributeDefinitionString) super.getDefinition();
    }

    public String getTheValue()
    {
        return getLexicalValue();
    }

    public void setTheValue(String value)
    {
        if (value == null)
        {
            getXmlAttributes().remove("THE-VALUE");
        }
        else
        {
            getXmlAttributes().put("THE-VALUE", value);
        }
    }
}
