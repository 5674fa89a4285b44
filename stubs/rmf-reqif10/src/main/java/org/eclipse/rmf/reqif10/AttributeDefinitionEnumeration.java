/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeDefinitionEnumeration of the Eclipse RMF ReqIF 1.0
 * model: an attribute definition of kind ENUMERATION (ATTRIBUTE-DEFINITION-ENUMERATION).
 */
package org.eclipse.rmf.reqif10;

public class AttributeDefinitionEnumeration extends AttributeDefinition
{
}
