package com.obbebex.ite.procedure.api;

import com.obbebex.ite.model.common.api.service.IdProvider;

/**
 * An item a procedure refers to, such as a test case of the procedure.
 */
public interface ReferenceItem extends IdProvider
{
    void delete();
    String getDescription();
    Long getExternalId();
    String getName();
    /**
     * ProcedureImpl.createReferenceItem makes the item with the procedure that lists it.
     */
    Procedure getProcedure();
    ReferenceItemRequirementLinking getRequirementLinking();
    boolean isModifiable();
    boolean isSuspicious();
    void setDescription(String description);
    void setExternalId(Long externalId);
    void setName(String name);
    long getElementId();
    long getProjectId();
}
