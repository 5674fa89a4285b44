/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.Specification of the Eclipse RMF ReqIF 1.0 model: one
 * document of a file (SPECIFICATION), its spec objects arranged in a tree of spec hierarchies (CHILDREN).
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

public class Specification extends SpecElementWithAttributes
{
    private final EList<SpecHierarchy> children = new BasicEList<SpecHierarchy>();

    public EList<SpecHierarchy> getChildren()
    {
        return children;
    }
}
