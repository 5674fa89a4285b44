/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeDefinitionBoolean of the Eclipse RMF ReqIF 1.0
 * model: an attribute definition of kind BOOLEAN (ATTRIBUTE-DEFINITION-BOOLEAN).
 */
package org.eclipse.rmf.reqif10;

public class AttributeDefinitionBoolean extends AttributeDefinition
{
}
