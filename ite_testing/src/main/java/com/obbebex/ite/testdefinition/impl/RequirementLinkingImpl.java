/*
 * Keeps the requirements linked to one owning element in a list, and reports every linked
 * requirement as a link to its latest version. Adding or removing a link marks the owner changed,
 * so the next commit of the owner records a new version. Link checks use the requirement's equals.
 */
package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.procedure.api.ProcedureRequirementLinking;
import com.obbebex.ite.procedure.api.ReferenceItemRequirementLinking;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.testdefinition.api.LinkState;
import com.obbebex.ite.testdefinition.api.TestDefinitionRequirementLinking;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The requirements linked to a test definition, procedure or reference item. A requirement has
 * one version here, so a link always is to its latest version.
 */
public class RequirementLinkingImpl implements TestDefinitionRequirementLinking, ProcedureRequirementLinking,
        ReferenceItemRequirementLinking, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Marked changed whenever the link list actually changes.
     */
    private final Element owner;
    private final List<Requirement> requirements = new ArrayList<Requirement>();

    public RequirementLinkingImpl(Element owner)
    {
        this.owner = owner;
    }

    public List<Requirement> getLinkedRequirements()
    {
        // A copy, so changes by the caller do not reach the links or skip the owner's change mark.
        return new ArrayList<Requirement>(requirements);
    }

    public Requirement getLinkedRequirementVersion(Requirement requirement)
    {
        return isLinked(requirement) ? requirement : null;
    }

    public LinkState getLinkState(Requirement requirement)
    {
        return isLinked(requirement) ? LinkState.LATEST_LINK : LinkState.NO_LINK;
    }

    public boolean isLinked(Requirement requirement)
    {
        return requirements.contains(requirement);
    }

    public void link(Requirement requirement)
    {
        // Linking a requirement that is already linked is ignored and does not mark the owner
        // changed.
        if(!requirements.contains(requirement))
        {
            requirements.add(requirement);
            owner.changed();
        }
    }

    public void unlink(Requirement requirement)
    {
        // The owner is marked changed only when a link was actually removed.
        if(requirements.remove(requirement))
        {
            owner.changed();
        }
    }
}
