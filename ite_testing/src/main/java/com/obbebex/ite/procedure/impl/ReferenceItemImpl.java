/*
 * Holds the name, description and external id of one item of a procedure, together with its
 * requirement linking. Every setter stores the value and then calls changed() from Element, so
 * each field records edits the same way. Removal goes through the owning procedure, and an item
 * counts as modifiable only while it is not deleted.
 */
package com.obbebex.ite.procedure.impl;

import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.procedure.api.ReferenceItemRequirementLinking;
import com.obbebex.ite.testdefinition.impl.Element;
import com.obbebex.ite.testdefinition.impl.RequirementLinkingImpl;
import com.obbebex.ite.testdefinition.impl.Store;

/**
 * An item of a procedure (such as one of its test cases, found by its external id).
 */
public class ReferenceItemImpl extends Element implements ReferenceItem
{
    private static final long serialVersionUID = 1L;

    private final ProcedureImpl procedure;
    /**
     * Name and description start as empty strings rather than null until a setter replaces them,
     * while the external id starts as null.
     */
    private String name = "";
    private String description = "";
    private Long externalId;
    private final RequirementLinkingImpl requirementLinking = new RequirementLinkingImpl(this);

    /**
     * Package-private, so only code in this package can create items.
     */
    ReferenceItemImpl(Store store, ProcedureImpl procedure)
    {
        super(store);
        this.procedure = procedure;
    }

    public Procedure getProcedure()
    {
        return procedure;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
        changed();
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
        changed();
    }

    public Long getExternalId()
    {
        return externalId;
    }

    public void setExternalId(Long externalId)
    {
        this.externalId = externalId;
        changed();
    }

    public boolean isModifiable()
    {
        return !isDeleted();
    }

    public ReferenceItemRequirementLinking getRequirementLinking()
    {
        return requirementLinking;
    }

    @Override
    protected void removeFromStore()
    {
        procedure.removeReferenceItem(this);
    }
}
