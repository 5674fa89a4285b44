/*
 * Declares lookups of test runs by procedure, optionally within a campaign, and of the latest
 * requirement verdicts for a requirement, either overall or for one reference item.
 */
package com.obbebex.ite.execution.api;

import com.obbebex.ite.campaign.api.Campaign;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.requirement.api.Requirement;
import java.util.List;

/**
 * Finds the test runs of procedures and their requirement evaluations.
 */
public interface TestRunService
{
    List<? extends TestRun> getTestRuns(Procedure procedure);
    TestRun getLatestTestRun(Procedure procedure, Campaign campaign);
    List<? extends RequirementEvaluation> getLatestRequirementEvaluations(Requirement requirement);
    RequirementEvaluation getLatestRequirementEvaluation(Requirement requirement, ReferenceItem referenceItem);
}
