/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.AttributeDefinitionXHTML of the Eclipse RMF ReqIF 1.0
 * model: an attribute definition of kind XHTML (ATTRIBUTE-DEFINITION-XHTML).
 */
package org.eclipse.rmf.reqif10;

public class AttributeDefinitionXHTML extends AttributeDefinition
{
}
