/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeDefinitionString of the Eclipse RMF ReqIF 1.0
 * model: an attribute definition of kind STRING (ATTRIBUTE-DEFINITION-STRING).
 */
package org.eclipse.rmf.reqif10;

public class AttributeDefinitionString extends AttributeDefinition
{
}
