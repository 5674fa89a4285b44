/*
 * Stand-in (not RMF code) for org.eclipse.rmf.reqif10.ReqIFContent of the Eclipse RMF ReqIF 1.0 model: the
 * REQ-IF-CONTENT of a file, its DATATYPES, SPEC-TYPES, SPEC-OBJECTS, SPEC-RELATIONS and SPECIFICATIONS.
 */
package org.eclipse.rmf.reqif10;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

public class ReqIFContent extends MinimalEObjectImpl.Container
{
    /**
     * These are plain BasicELists, so an added element gets no eContainer, unlike RMF, whose
     * content lists are containment lists.
     */
    private final EList<DatatypeDefinition> datatypes = new BasicEList<DatatypeDefinition>();

    private final EList<SpecType> specTypes = new BasicEList<SpecType>();

    private final EList<SpecObject> specObjects = new BasicEList<SpecObject>();

    private final EList<SpecRelation> specRelations = new BasicEList<SpecRelation>();

    private final EList<Specification> specifications = new BasicEList<Specification>();

    public EList<DatatypeDefinition> getDatatypes()
    {
        return datatypes;
    }

    public EList<SpecType> getSpecTypes()
    {
        return specTypes;
    }

    public EList<SpecObject> getSpecObjects()
    {
        return specObjects;
    }

    public EList<SpecRelation> getSpecRelations()
    {
        return specRelations;
    }

    public EList<Specification> getSpecifications()
    {
        return specifications;
    }
}
