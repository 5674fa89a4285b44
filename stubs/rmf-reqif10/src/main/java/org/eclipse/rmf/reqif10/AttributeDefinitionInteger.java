/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeDefinitionInteger of the Eclipse RMF ReqIF 1.0
 * model: an attribute definition of kind INTEGER (ATTRIBUTE-DEFINITION-INTEGER).
 */
package org.eclipse.rmf.reqif10;

public class AttributeDefinitionInteger extends AttributeDefinition
{
}
