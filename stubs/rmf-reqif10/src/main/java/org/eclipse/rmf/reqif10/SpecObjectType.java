/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.SpecObjectType of the Eclipse RMF ReqIF 1.0 model: the
 * type of spec objects (SPEC-OBJECT-TYPE).
 */
package org.eclipse.rmf.reqif10;

public class SpecObjectType extends SpecType
{
    public SpecObjectType()
    {
        super("SPEC-OBJECT-TYPE");
    }
}
