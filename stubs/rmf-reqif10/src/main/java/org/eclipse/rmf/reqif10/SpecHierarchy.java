/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.SpecHierarchy of the Eclipse RMF ReqIF 1.0 model: a
 * node of a specification's tree (SPEC-HIERARCHY), placing a spec object (OBJECT) with the nodes below it
 * (CHILDREN).
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class SpecHierarchy extends Identifiable
{
    private SpecObject object;

    private final EList<SpecHierarchy> children = new BasicEList<SpecHierarchy>();

    public SpecObject getObject()
    {
        return object;
    }

    public void setObject(SpecObject object)
    {
        this.object = object;
    }

    public EList<SpecHierarchy> getChildren()
    {
        return children;
    }
}
