package com.obbebex.ite.reporting.api;

import com.obbebex.ite.execution.api.RequirementEvaluationState;
import com.obbebex.ite.procedure.api.ReferenceItem;
import java.util.List;

/**
 * How far the tests linked to one requirement were executed and passed.
 */
public interface ExecutionCoverageSummary
{
    int getNumberOfLinkedTests();
    int getNumberOfNotExecutedTests();
    int getNumberOfPassedTests();
    int getNumberOfFailedTests();
    ExecutionCoverageState getSummaryState();
    List<ReferenceItem> getLinkedRefItems();
    RequirementEvaluationState getRefItemResult(ReferenceItem item);
}
