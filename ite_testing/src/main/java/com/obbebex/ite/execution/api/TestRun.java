/*
 * Declares what a client can ask of a test run. This covers its executions and evaluations, its
 * planned and executed procedures, and its comment, campaign, creation and modification data. It
 * also covers committing, deleting, conflict handling and link updates. Because the type extends
 * IdProvider, Version and NoteProvider, a run also acts as an element version and holds notes.
 * Executions, evaluations and version numbers can each select a version through the getVersion
 * overloads.
 */
package com.obbebex.ite.execution.api;

import com.obbebex.ite.campaign.api.Campaign;
import com.obbebex.ite.model.common.api.document.VersioningState;
import com.obbebex.ite.model.common.api.exception.ElementInUseException;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.service.IdProvider;
import com.obbebex.ite.model.common.api.exception.UncommitedLinkTargetException;
import com.obbebex.ite.model.common.api.versioning.CombinedVersionNumber;
import com.obbebex.ite.model.common.api.versioning.Version;
import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.model.user.api.User;
import com.obbebex.ite.note.api.NoteProvider;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.testcase.api.TestCase;
import java.util.Date;
import java.util.List;

/**
 * A run of a procedure: its execution and evaluation results.
 */
public interface TestRun extends IdProvider, Version, NoteProvider
{
    /**
     * TestRunImpl forwards major to the base commit, and the one-argument form below passes false.
     */
    void commitChanges(String commitComment, boolean major) throws UncommitedLinkTargetException, MissingRightException;
    void commitChanges(String commitComment) throws UncommitedLinkTargetException, MissingRightException;
    void delete() throws MissingRightException, ElementInUseException;
    List<? extends VersionMetaData> getAllVersionMetaData();
    Campaign getCampaign();
    CombinedVersionNumber getCombinedVersionNumber();
    String getComment();
    Date getCreationDate();
    User getCreationUser();
    EnvironmentConfiguration getEnvironmentConfiguration();
    EvaluationResult getEvaluationResult();
    /**
     * In TestRunImpl this list is in creation order, and getEvaluationResult returns its last
     * entry or null.
     */
    List<EvaluationResult> getEvaluationResults();
    Procedure getExecutedProcedure();
    ExecutionHandler getExecutionHandler();
    ExecutionResult getExecutionResult();
    /**
     * In TestRunImpl this list is in creation order, and getExecutionResult returns its last entry
     * or null.
     */
    List<ExecutionResult> getExecutionResults();
    Date getExecutionStartDate();
    /**
     * TestRunImpl returns the most recently added evaluation of the given execution, or null when
     * there is none.
     */
    EvaluationResult getLatestEvaluationResult(ExecutionResult executionResult);
    Version getLatestVersion();
    VersionNumber getLatestVersionNumber();
    Date getModificationDate();
    User getModificationUser();
    String getName();
    Version getNextVersion();
    Procedure getPlannedProcedure();
    PlanningConfiguration getPlanningConfiguration();
    Version getPreviousVersion();
    TestRunState getState();
    Object getSuspiciousSources();
    TestCase getTestCase();
    List<? extends ExecutionResultVersionMetaData> getTestRunHistory();
    /**
     * These overloads select a version by evaluation, by execution or by version number.
     * TestRunImpl answers the first two with itself or null.
     */
    TestRun getVersion(EvaluationResultVersionMetaData versionNumber);
    TestRun getVersion(ExecutionResultVersionMetaData versionNumber);
    Version getVersion(VersionNumber versionNumber);
    VersioningState getVersioningState();
    VersionMetaData getVersionMetaData();
    VersionNumber getVersionNumber();
    /**
     * TestRunImpl compares the planned and executed procedures by identity.
     */
    boolean hasProcedureDeviation();
    boolean hasUncommitedChanges();
    boolean isDeletePossible();
    /**
     * TestRunImpl looks only at the latest evaluation, and a run without evaluations counts as not
     * closed.
     */
    boolean isEvaluationClosed();
    boolean isInvalid();
    boolean isLatestVersion();
    boolean isOutdatedOrSuspicious();
    void setCampaign(Campaign campaign) throws MissingRightException;
    void setComment(String comment) throws MissingRightException;
    void setInvalid(boolean invalid) throws MissingRightException;
    void solveConflict();
    void updateFromServer();
    TestCase getLatestTestCase();
    VersionMetaData getFirstVersionMetaData();
    VersionMetaData getLatestVersionMetaData();
    void setPlannedProcedure(Procedure procedure);
    void deleteRecursive() throws MissingRightException;
    void updateAllLinks() throws MissingRightException, IllegalStateException;
    boolean isDeleted();
    boolean isReference();
    TestRun getOriginal();
    /**
     * In TestRunImpl, true when this is the last run listed for its executed procedure.
     */
    boolean isCurrent();
    long getElementId();
    Long getVersionId();
    long getProjectId();
    boolean isSuspicious();
}
