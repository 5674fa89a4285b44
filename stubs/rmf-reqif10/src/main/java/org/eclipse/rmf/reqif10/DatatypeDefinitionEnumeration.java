/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.DatatypeDefinitionEnumeration of the Eclipse RMF ReqIF
 * 1.0 model: an enumeration datatype (DATATYPE-DEFINITION-ENUMERATION) with its SPECIFIED-VALUES.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class DatatypeDefinitionEnumeration extends DatatypeDefinition
{
    private final EList<EnumValue> specifiedValues = new BasicEList<EnumValue>();

    public DatatypeDefinitionEnumeration()
    {
        super("ENUMERATION");
    }

    public EList<EnumValue> getSpecifiedValues()
    {
        return specifiedValues;
    }
}
