/*
 * Holds one verdict for a requirement together with the object the requirement was linked from,
 * starting at NO_RESULT. Setting the verdict marks the owning evaluation as changed, which is what
 * its hasUncommitedChanges then reports.
 */
package com.obbebex.ite.execution.impl;

import com.obbebex.ite.execution.api.RequirementEvaluation;
import com.obbebex.ite.execution.api.RequirementEvaluationState;
import com.obbebex.ite.requirement.api.Requirement;

import java.io.Serializable;

/**
 * The verdict on a requirement linked to a test definition, procedure or reference item.
 */
public class RequirementEvaluationImpl implements RequirementEvaluation, Serializable
{
    private static final long serialVersionUID = 1L;

    private final EvaluationResultImpl evaluationResult;
    private final Requirement requirement;
    /**
     * Typed Object because the source may be a test definition, a procedure or a reference item.
     */
    private final Object source;
    private RequirementEvaluationState state = RequirementEvaluationState.NO_RESULT;

    RequirementEvaluationImpl(EvaluationResultImpl evaluationResult, Requirement requirement, Object source)
    {
        this.evaluationResult = evaluationResult;
        this.requirement = requirement;
        this.source = source;
    }

    public Requirement getRequirement()
    {
        return requirement;
    }

    public Object getRequirementSource()
    {
        return source;
    }

    public RequirementEvaluationState getEvaluationState()
    {
        return state;
    }

    public void setEvaluationState(RequirementEvaluationState state)
    {
        this.state = state;
        // The evaluation is marked changed even when the same state is set again.
        evaluationResult.changed();
    }
}
