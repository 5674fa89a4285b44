/*
 * Builds its list of verdicts once, in the constructor, from the requirement links of the executed
 * procedure's test definition, then the procedure itself, then each reference item. Every verdict
 * reports edits back through changed(). The owning TestRunImpl clears the flag through committed()
 * when it commits, so hasUncommitedChanges reports only edits made since the last commit. The
 * version number combines the execution's major number with this evaluation's sequence number.
 * Deletion and the latest-version queries are delegated to the run.
 */
package com.obbebex.ite.execution.impl;

import com.obbebex.ite.execution.api.EvaluationResult;
import com.obbebex.ite.execution.api.EvaluationResultVersionMetaData;
import com.obbebex.ite.execution.api.ExecutionResult;
import com.obbebex.ite.execution.api.RequirementEvaluation;
import com.obbebex.ite.execution.api.RequirementEvaluationState;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.impl.VersionNumberImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The evaluation of an execution: one requirement evaluation for each requirement linked to the
 * executed procedure's test definition, to the procedure and to its reference items, at the time
 * the evaluation was created.
 */
public class EvaluationResultImpl implements EvaluationResult, EvaluationResultVersionMetaData, Serializable
{
    private static final long serialVersionUID = 1L;

    private final TestRunImpl testRun;
    private final ExecutionResultImpl executionResult;
    private final VersionNumber versionNumber;
    private final List<RequirementEvaluationImpl> evaluations = new ArrayList<RequirementEvaluationImpl>();
    private Date endDate;
    private boolean closed;
    /**
     * Starts true because a new evaluation has not been committed yet.
     */
    private boolean changed = true;

    EvaluationResultImpl(TestRunImpl testRun, ExecutionResultImpl executionResult, int number)
    {
        this.testRun = testRun;
        this.executionResult = executionResult;
        // The first evaluation of execution 2 gets number 0 and so version 2.0; the second gets
        // version 2.1.
        this.versionNumber = new VersionNumberImpl(executionResult.getVersionNumber().getMajorNumber(), number);
        Procedure procedure = testRun.getExecutedProcedure();
        TestDefinition testDefinition = procedure.getTestDefinition();
        // A procedure may have no test definition. Then only the links of the procedure and of its
        // reference items are used.
        if(testDefinition != null)
        {
            add(testDefinition.getRequirementLinking().getLinkedRequirements(), testDefinition);
        }
        add(procedure.getRequirementLinking().getLinkedRequirements(), procedure);
        for(ReferenceItem item : procedure.getReferenceItems())
        {
            add(item.getRequirementLinking().getLinkedRequirements(), item);
        }
    }

    /**
     * One verdict is made per requirement and source. A requirement linked from two sources gets
     * two verdicts, and a duplicate in one list also gets two.
     */
    private void add(List<Requirement> requirements, Object source)
    {
        for(Requirement requirement : requirements)
        {
            evaluations.add(new RequirementEvaluationImpl(this, requirement, source));
        }
    }

    void changed()
    {
        changed = true;
    }

    void committed()
    {
        changed = false;
    }

    boolean isClosed()
    {
        return closed;
    }

    void setClosed(boolean closed)
    {
        this.closed = closed;
        // Closing or reopening counts as an uncommitted change.
        changed = true;
    }

    public ExecutionResult getExecutionResult()
    {
        return executionResult;
    }

    public List<? extends RequirementEvaluation> getRequirementEvaluations()
    {
        // A copy, so callers cannot add or remove verdicts. The verdict objects themselves are
        // shared and can still be set.
        return new ArrayList<RequirementEvaluation>(evaluations);
    }

    /** FAILED when a requirement failed, PASSED when all passed, else NO_RESULT. */
    public RequirementEvaluationState getEvaluationState()
    {
        // An empty list starts as not passed, so an evaluation with no linked requirements yields
        // NO_RESULT rather than PASSED.
        boolean passed = !evaluations.isEmpty();
        for(RequirementEvaluationImpl evaluation : evaluations)
        {
            // The first FAILED ends the loop at once. PASSED, NO_RESULT, FAILED gives FAILED,
            // while PASSED, NO_RESULT gives NO_RESULT.
            if(evaluation.getEvaluationState() == RequirementEvaluationState.FAILED)
            {
                return RequirementEvaluationState.FAILED;
            }
            passed &= evaluation.getEvaluationState() == RequirementEvaluationState.PASSED;
        }
        return passed ? RequirementEvaluationState.PASSED : RequirementEvaluationState.NO_RESULT;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
        changed = true;
    }

    public boolean hasUncommitedChanges()
    {
        return changed;
    }

    public void delete()
    {
        // Only drops this evaluation from the run's list and marks the run changed. The
        // execution's counter is not lowered, so the next evaluation still gets a new number.
        testRun.removeEvaluationResult(this);
    }

    public EvaluationResult getLatestVersion()
    {
        // Found by scanning the run's list for the last evaluation of the same execution, which
        // may be this object.
        return testRun.getLatestEvaluationResult(executionResult);
    }

    public VersionNumber getVersionNumber()
    {
        return versionNumber;
    }

    public VersionNumber getLatestVersionNumber()
    {
        // Derived on every call, so the result follows later evaluations and deletions.
        return getLatestVersion().getVersionNumber();
    }
}
