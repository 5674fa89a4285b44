/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.SpecRelation of the Eclipse RMF ReqIF 1.0 model: a
 * relation (SPEC-RELATION) from a SOURCE spec object to a TARGET spec object.
 */
package org.eclipse.rmf.reqif10;

public class SpecRelation extends SpecElementWithAttributes
{
    private SpecObject source;

    private SpecObject target;

    public SpecObject getSource()
    {
        return source;
    }

    public void setSource(SpecObject source)
    {
        this.source = source;
    }

    public SpecObject getTarget()
    {
        return target;
    }

    public void setTarget(SpecObject target)
    {
        this.target = target;
    }
}
