package com.obbebex.ite.execution.impl;

import com.obbebex.ite.campaign.api.Campaign;
import com.obbebex.ite.execution.api.EvaluationResult;
import com.obbebex.ite.execution.api.RequirementEvaluation;
import com.obbebex.ite.execution.api.TestRun;
import com.obbebex.ite.execution.api.TestRunService;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.procedure.impl.ProcedureImpl;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.testdefinition.impl.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the test runs kept in the procedures' project stores, oldest first.
 */
public class TestRunServiceImpl implements TestRunService
{
    /**
     * Collects the procedure's runs in the order the store lists them, matching by identity, so
     * the runs of another procedure object with the same content are left out.
     */
    static List<TestRunImpl> runsOf(Procedure procedure)
    {
        List<TestRunImpl> result = new ArrayList<TestRunImpl>();
        for(TestRunImpl run : ((Element)procedure).getStore().getTestRuns())
        {
            if(run.getExecutedProcedure() == procedure)
            {
                result.add(run);
            }
        }
        return result;
    }

    public List<? extends TestRun> getTestRuns(Procedure procedure)
    {
        return runsOf(procedure);
    }

    /** The latest run of the procedure (in the campaign, when one is given), or null. */
    public TestRun getLatestTestRun(Procedure procedure, Campaign campaign)
    {
        TestRun latest = null;
        // The last matching run wins, which is the latest only because the store lists runs oldest
        // first.
        for(TestRunImpl run : runsOf(procedure))
        {
            // A null campaign accepts every run of the procedure.
            if(campaign == null || run.getCampaign() == campaign)
            {
                latest = run;
            }
        }
        return latest;
    }

    /** The evaluations of the requirement in the latest evaluation of each procedure's latest run. */
    public List<? extends RequirementEvaluation> getLatestRequirementEvaluations(Requirement requirement)
    {
        List<RequirementEvaluation> result = new ArrayList<RequirementEvaluation>();
        // Looks at every procedure in the requirement's store. A procedure without a run, or whose
        // latest run has no evaluation result, adds nothing.
        for(ProcedureImpl procedure : ((Element)requirement).getStore().getProcedures())
        {
            TestRun run = getLatestTestRun(procedure, null);
            EvaluationResult evaluation = run == null ? null : run.getEvaluationResult();
            if(evaluation != null)
            {
                for(RequirementEvaluation i : evaluation.getRequirementEvaluations())
                {
                    // Matches the requirement by identity.
                    if(i.getRequirement() == requirement)
                    {
                        result.add(i);
                    }
                }
            }
        }
        return result;
    }

    /** The requirement's evaluation for the reference item in the latest evaluation of its procedure, or null. */
    public RequirementEvaluation getLatestRequirementEvaluation(Requirement requirement, ReferenceItem referenceItem)
    {
        // The first evaluation whose source is the reference item wins; the others are ignored.
        for(RequirementEvaluation i : getLatestRequirementEvaluations(requirement))
        {
            if(i.getRequirementSource() == referenceItem)
            {
                return i;
            }
        }
        return null;
    }
}
