/*
 * Declares one evaluation of an execution result. It carries the per-requirement verdicts and an
 * overall verdict, tracks uncommitted changes, can be deleted, and knows its place among the
 * evaluations of the same execution.
 */
package com.obbebex.ite.execution.api;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import java.util.Date;
import java.util.List;

/**
 * The evaluation of an execution result: one requirement evaluation per linked requirement.
 */
public interface EvaluationResult
{
    ExecutionResult getExecutionResult();
    List<? extends RequirementEvaluation> getRequirementEvaluations();
    RequirementEvaluationState getEvaluationState();
    void setEndDate(Date endDate);
    boolean hasUncommitedChanges();
    void delete() throws MissingRightException;
    EvaluationResult getLatestVersion();
    VersionNumber getVersionNumber();
    VersionNumber getLatestVersionNumber();
}
