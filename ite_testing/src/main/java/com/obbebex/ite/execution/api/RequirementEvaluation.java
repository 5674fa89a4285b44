package com.obbebex.ite.execution.api;

import com.obbebex.ite.requirement.api.Requirement;

/**
 * The verdict on one requirement for one source (test definition, procedure or reference item).
 */
public interface RequirementEvaluation
{
    Requirement getRequirement();
    /**
     * The test definition, procedure or reference item the requirement is linked to.
     */
    Object getRequirementSource();
    RequirementEvaluationState getEvaluationState();
    void setEvaluationState(RequirementEvaluationState state);
}
