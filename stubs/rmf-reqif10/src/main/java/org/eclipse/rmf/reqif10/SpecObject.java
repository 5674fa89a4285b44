/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.SpecObject of the Eclipse RMF ReqIF 1.0 model: a
 * requirement, chapter or text of a file (SPEC-OBJECT), typed by a spec object type.
 */
package org.eclipse.rmf.reqif10;

public class SpecObject extends SpecElementWithAttributes
{
    @Override
    public SpecObjectType getType()
    {
        return (SpecObjectType) super.getType();
    }
}
