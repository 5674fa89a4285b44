/*
 * Keeps a run's executions and evaluations in two lists in creation order and treats the last
 * entry of each as the current one. addExecution numbers executions 1, 2 and so on, and can create
 * the first evaluation at once. addEvaluation asks the execution for its next minor number. Every
 * mutator goes through changed(), which also stamps the modification date. Committing goes through
 * the Element base class and then clears each evaluation's own change flag, and closing or
 * reopening an evaluation commits at once. A run offers a single version of itself: the
 * latest-version lookup returns this object and there are no next or previous versions.
 */
package com.obbebex.ite.execution.impl;

import com.obbebex.ite.campaign.api.Campaign;
import com.obbebex.ite.execution.api.EnvironmentConfiguration;
import com.obbebex.ite.execution.api.EvaluationResult;
import com.obbebex.ite.execution.api.EvaluationResultVersionMetaData;
import com.obbebex.ite.execution.api.ExecutionHandler;
import com.obbebex.ite.execution.api.ExecutionResult;
import com.obbebex.ite.execution.api.ExecutionResultVersionMetaData;
import com.obbebex.ite.execution.api.PlanningConfiguration;
import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.execution.api.TestRunState;
import com.obbebex.ite.model.common.api.versioning.CombinedVersionNumber;
import com.obbebex.ite.model.common.api.versioning.Version;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.model.user.api.User;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.rig.impl.RigExecutionHandlerImpl;
import com.obbebex.ite.testcase.api.TestCase;
import com.obbebex.ite.testdefinition.impl.Element;
import com.obbebex.ite.testdefinition.impl.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A run of a procedure: its executions and their evaluations.
 */
public class TestRunImpl extends Element implements TestRun
{
    private static final long serialVersionUID = 1L;

    private Procedure plannedProcedure;
    /**
     * The executed procedure is fixed at construction while the planned one can be replaced, so a
     * deviation can only come from setPlannedProcedure.
     */
    private final Procedure executedProcedure;
    private final Date creationDate = new Date();
    /**
     * Taken from the JVM property user.name when the run is created; only the name is kept.
     */
    private final String creationUser = System.getProperty("user.name");
    /**
     * Starts equal to the creation date and moves forward with every changed() call.
     */
    private Date modificationDate = creationDate;
    private String comment;
    private Campaign campaign;
    private boolean invalid;
    private final List<ExecutionResultImpl> executionResults = new ArrayList<ExecutionResultImpl>();
    private final List<EvaluationResultImpl> evaluationResults = new ArrayList<EvaluationResultImpl>();

    public TestRunImpl(Store store, Procedure procedure, Campaign campaign)
    {
        super(store);
        this.plannedProcedure = procedure;
        this.executedProcedure = procedure;
        this.campaign = campaign;
    }

    /** Adds an execution and, when asked, its evaluation. */
    public ExecutionResultImpl addExecution(boolean createEvaluation)
    {
        // size() + 1 numbers the first execution 1, and that number is its major version; the
        // third execution is 3.0.
        ExecutionResultImpl result = new ExecutionResultImpl(this, executionResults.size() + 1);
        executionResults.add(result);
        if(createEvaluation)
        {
            addEvaluation(result);
        }
        changed();
        return result;
    }

    public EvaluationResultImpl addEvaluation(ExecutionResult executionResult)
    {
        // Only ExecutionResultImpl objects can be passed; any other ExecutionResult makes the cast
        // throw ClassCastException.
        ExecutionResultImpl execution = (ExecutionResultImpl)executionResult;
        // nextEvaluationNumber advances the execution's counter, so every call gets the next minor
        // number even after an earlier evaluation was deleted.
        EvaluationResultImpl result = new EvaluationResultImpl(this, execution, execution.nextEvaluationNumber());
        evaluationResults.add(result);
        changed();
        return result;
    }

    void removeEvaluationResult(EvaluationResultImpl evaluationResult)
    {
        // EvaluationResultImpl defines no equals, so remove takes out exactly the object given.
        evaluationResults.remove(evaluationResult);
        changed();
    }

    @Override
    protected void changed()
    {
        super.changed();
        // Because every mutator here calls changed(), modificationDate also moves when executions
        // or evaluations are added or removed.
        modificationDate = new Date();
    }

    @Override
    protected void commit(boolean major)
    {
        super.commit(major);
        // Evaluations track their changes apart from the run, so each flag is cleared after the
        // base commit.
        for(EvaluationResultImpl evaluation : evaluationResults)
        {
            evaluation.committed();
        }
    }

    public void commitChanges(String commitComment)
    {
        // The one-argument form commits with major set to false.
        commitChanges(commitComment, false);
    }

    @Override
    protected void removeFromStore()
    {
        // Deleting from the store means removing this run from the store's list of test runs.
        store.getTestRuns().remove(this);
    }

    public String getName()
    {
        // Without a comment the name is built from the element id; id 12 gives Test run 12.
        return comment != null ? comment : "Test run " + getElementId();
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
        changed();
    }

    public Campaign getCampaign()
    {
        return campaign;
    }

    public void setCampaign(Campaign campaign)
    {
        this.campaign = campaign;
        changed();
    }

    public boolean isInvalid()
    {
        return invalid;
    }

    public void setInvalid(boolean invalid)
    {
        this.invalid = invalid;
        changed();
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public Date getExecutionStartDate()
    {
        // No separate start time is kept, so the creation date is reported.
        return creationDate;
    }

    public Date getModificationDate()
    {
        return modificationDate;
    }

    public User getCreationUser()
    {
        return userNamed(creationUser);
    }

    public User getModificationUser()
    {
        return userNamed(creationUser);
    }

    private static User userNamed(final String name)
    {
        // Each call builds a new User that carries only the name, so two calls never return the
        // same object.
        return new User()
        {
            public String getName()
            {
                return name;
            }
        };
    }

    public Procedure getPlannedProcedure()
    {
        return plannedProcedure;
    }

    public void setPlannedProcedure(Procedure procedure)
    {
        plannedProcedure = procedure;
        changed();
    }

    public Procedure getExecutedProcedure()
    {
        return executedProcedure;
    }

    public boolean hasProcedureDeviation()
    {
        // Compared by identity, so an equal but distinct procedure object counts as a deviation.
        return plannedProcedure != executedProcedure;
    }

    public ExecutionHandler getExecutionHandler()
    {
        // A new handler is built for the run on every call.
        return new RigExecutionHandlerImpl(this);
    }

    public ExecutionResult getExecutionResult()
    {
        // Null before the first execution; otherwise the one added last.
        return executionResults.isEmpty() ? null : executionResults.get(executionResults.size() - 1);
    }

    public List<ExecutionResult> getExecutionResults()
    {
        // A copy, so callers cannot change the run's own list.
        return new ArrayList<ExecutionResult>(executionResults);
    }

    public EvaluationResult getEvaluationResult()
    {
        return evaluationResults.isEmpty() ? null : evaluationResults.get(evaluationResults.size() - 1);
    }

    public List<EvaluationResult> getEvaluationResults()
    {
        return new ArrayList<EvaluationResult>(evaluationResults);
    }

    public EvaluationResult getLatestEvaluationResult(ExecutionResult executionResult)
    {
        EvaluationResult latest = null;
        // Keeps the last match, so the evaluation added most recently for that execution wins. The
        // comparison is by identity, so only this run's own execution objects match.
        for(EvaluationResultImpl evaluation : evaluationResults)
        {
            if(evaluation.getExecutionResult() == executionResult)
            {
                latest = evaluation;
            }
        }
        return latest;
    }

    /** Finishes (closes) or reopens an evaluation of this run and saves it. */
    public void setEvaluationClosed(EvaluationResult evaluationResult, boolean closed)
    {
        ((EvaluationResultImpl)evaluationResult).setClosed(closed);
        // Commits at once with the comment Evaluation finished or Evaluation reopened. Any other
        // pending change of the run is saved in the same commit.
        commitChanges("Evaluation " + (closed ? "finished" : "reopened"));
    }

    /** Whether the latest evaluation is finished. */
    public boolean isEvaluationClosed()
    {
        EvaluationResultImpl evaluation = (EvaluationResultImpl)getEvaluationResult();
        // A run without evaluations counts as not closed, and the flags of earlier evaluations are
        // not consulted.
        return evaluation != null && evaluation.isClosed();
    }

    public List<? extends ExecutionResultVersionMetaData> getTestRunHistory()
    {
        // The history lists executions only, oldest first.
        return new ArrayList<ExecutionResultImpl>(executionResults);
    }

    public TestRun getVersion(EvaluationResultVersionMetaData versionNumber)
    {
        // Returns this run when the evaluation is in its list, else null; contains matches by
        // identity here.
        return evaluationResults.contains(versionNumber) ? this : null;
    }

    public TestRun getVersion(ExecutionResultVersionMetaData versionNumber)
    {
        return executionResults.contains(versionNumber) ? this : null;
    }

    public Version getVersion(VersionNumber versionNumber)
    {
        // versionOf comes from Element, and the cast requires the version it finds to be a
        // TestRun.
        return (TestRun)versionOf(versionNumber);
    }

    public Version getLatestVersion()
    {
        // A run is its own only version, which is why next and previous are null.
        return this;
    }

    public Version getNextVersion()
    {
        return null;
    }

    public Version getPreviousVersion()
    {
        return null;
    }

    public CombinedVersionNumber getCombinedVersionNumber()
    {
        // The version number from Element must be a CombinedVersionNumber, or the cast throws
        // ClassCastException.
        return (CombinedVersionNumber)getVersionNumber();
    }

    /** Whether this is the latest run of its procedure. */
    public boolean isCurrent()
    {
        List<TestRunImpl> runs = TestRunServiceImpl.runsOf(executedProcedure);
        // The last entry of runsOf counts as the latest run, and an empty list means this run is
        // not current.
        return !runs.isEmpty() && runs.get(runs.size() - 1) == this;
    }

    public boolean isOutdatedOrSuspicious()
    {
        return false;
    }

    public Object getSuspiciousSources()
    {
        return Collections.emptyList();
    }

    public boolean isReference()
    {
        return false;
    }

    public TestRun getOriginal()
    {
        return this;
    }

    /** A run has no state, test case, planning or environment configuration of its own here. */
    public TestRunState getState()
    {
        return null;
    }

    public TestCase getTestCase()
    {
        return null;
    }

    public TestCase getLatestTestCase()
    {
        return null;
    }

    public PlanningConfiguration getPlanningConfiguration()
    {
        return null;
    }

    public EnvironmentConfiguration getEnvironmentConfiguration()
    {
        return null;
    }
}
