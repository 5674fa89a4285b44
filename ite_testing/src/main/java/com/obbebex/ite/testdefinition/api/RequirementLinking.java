package com.obbebex.ite.testdefinition.api;

import com.obbebex.ite.requirement.api.Requirement;
import java.util.List;

/**
 * The requirements linked to an element, each at the version it was linked at.
 */
public interface RequirementLinking
{
    List<Requirement> getLinkedRequirements();
    Requirement getLinkedRequirementVersion(Requirement requirement);
    LinkState getLinkState(Requirement requirement);
    boolean isLinked(Requirement requirement);
    void link(Requirement requirement);
    void unlink(Requirement requirement);
}
