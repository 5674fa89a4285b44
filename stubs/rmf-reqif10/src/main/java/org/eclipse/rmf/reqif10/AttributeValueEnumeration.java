/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeValueEnumeration of the Eclipse RMF ReqIF 1.0
 * model: an enumeration value (ATTRIBUTE-VALUE-ENUMERATION), the literals chosen (VALUES).
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class AttributeValueEnumeration extends AttributeValue
{
    private final EList<EnumValue> values = new BasicEList<EnumValue>();

    public EList<EnumValue> getValues()
    {
        return values;
    }
}
