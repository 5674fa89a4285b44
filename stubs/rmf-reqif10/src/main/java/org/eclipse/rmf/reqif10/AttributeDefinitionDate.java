/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeDefinitionDate of the Eclipse RMF ReqIF 1.0
 * model: an attribute definition of kind DATE (ATTRIBUTE-DEFINITION-DATE).
 */
package org.eclipse.rmf.reqif10;

public class AttributeDefinitionDate extends AttributeDefinition
{
}
