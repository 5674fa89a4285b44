/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeDefinitionReal of the Eclipse RMF ReqIF 1.0
 * model: an attribute definition of kind REAL (ATTRIBUTE-DEFINITION-REAL).
 */
package org.eclipse.rmf.reqif10;

public class AttributeDefinitionReal extends AttributeDefinition
{
}
