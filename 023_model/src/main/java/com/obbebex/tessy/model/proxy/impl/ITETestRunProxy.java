/*
 * Wraps a TestRun so it can also be passed around as a TestRunProxy. Every method forwards to the
 * wrapped run with the same arguments and hands back its result or exception unchanged, so
 * versioning, execution and evaluation results, notes, campaign and planning data all stay in that
 * run. The only logic of its own is equality: equals and hashCode follow the delegate, so proxies
 * created separately for the same run act as one key in sets and maps. Returned runs, procedures
 * and versions are the delegate's objects, not new proxies.
 */
package com.obbebex.tessy.model.proxy.impl;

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
import com.obbebex.ite.model.common.api.document.VersioningState;
import com.obbebex.ite.model.common.api.exception.ElementInUseException;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.exception.UncommitedLinkTargetException;
import com.obbebex.ite.model.common.api.versioning.CombinedVersionNumber;
import com.obbebex.ite.model.common.api.versioning.Version;
import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.model.user.api.User;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.testcase.api.TestCase;
import com.obbebex.tessy.model.proxy.api.TestRunProxy;

import java.util.Date;
import java.util.List;

/**
 * Implements both TestRunProxy and TestRun, so an instance can stand in wherever a plain TestRun
 * is expected.
 */
public class ITETestRunProxy implements TestRunProxy, TestRun {

	/**
	 * Delegate for the proxy
	 */
	private final TestRun fDelegate;

	/**
	 * The delegate is stored as given and never replaced, so what equals and hashCode compare is
	 * fixed at construction.
	 */
	public ITETestRunProxy(TestRun delegate) {
		fDelegate = delegate;
	}

	@Override
	public TestRun getDelegate() {
		return fDelegate;
	}

	/**
	 * Checks if a given object is a test run proxy which points to the same delegate object as this proxy.
	 * 
	 * 2 objects are equal if they have the same test run proxy delegate object
	 */
	@Override
	public boolean equals(Object other) {
		// A null or non-proxy argument, including the bare delegate itself, yields false.
		if (other instanceof ITETestRunProxy) {

			// Equality is the delegate's equals applied to the two wrapped runs.
			return this.fDelegate.equals(((ITETestRunProxy) other).fDelegate);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Matches equals by using the delegate's hash, so equal proxies hash alike.
		return fDelegate.hashCode();
	}

	@Override
	public void commitChanges(String commitComment, boolean major) throws UncommitedLinkTargetException,
			MissingRightException {
		// Of the two commit overloads, this one passes the major flag; the single-argument one
		// below leaves that choice to the delegate.
		fDelegate.commitChanges(commitComment, major);
	}

	@Override
	public void commitChanges(String commitComment) throws UncommitedLinkTargetException, MissingRightException {
		fDelegate.commitChanges(commitComment);
	}

	@Override
	public void delete() throws MissingRightException, ElementInUseException {
		// Unlike the test object proxy, delete here declares MissingRightException and
		// ElementInUseException, both passed straight through from the delegate.
		fDelegate.delete();
	}

	@Override
	public List<? extends VersionMetaData> getAllVersionMetaData() {
		return fDelegate.getAllVersionMetaData();
	}

	@Override
	public Campaign getCampaign() {
		return fDelegate.getCampaign();
	}

	@Override
	public CombinedVersionNumber getCombinedVersionNumber() {
		return fDelegate.getCombinedVersionNumber();
	}

	@Override
	public String getComment() {
		return fDelegate.getComment();
	}

	@Override
	public Date getCreationDate() {
		return fDelegate.getCreationDate();
	}

	@Override
	public User getCreationUser() {
		return fDelegate.getCreationUser();
	}

	@Override
	public EnvironmentConfiguration getEnvironmentConfiguration() {
		return fDelegate.getEnvironmentConfiguration();
	}

	@Override
	public EvaluationResult getEvaluationResult() {
		return fDelegate.getEvaluationResult();
	}

	@Override
	public List<EvaluationResult> getEvaluationResults() {
		// Returns the delegate's list as is; its element type is exactly EvaluationResult, unlike
		// the wildcard lists used for notes and history.
		return fDelegate.getEvaluationResults();
	}

	@Override
	public Procedure getExecutedProcedure() {
		return fDelegate.getExecutedProcedure();
	}

	@Override
	public ExecutionHandler getExecutionHandler() {
		return fDelegate.getExecutionHandler();
	}

	@Override
	public ExecutionResult getExecutionResult() {
		return fDelegate.getExecutionResult();
	}

	@Override
	public List<ExecutionResult> getExecutionResults() {
		return fDelegate.getExecutionResults();
	}

	@Override
	public Date getExecutionStartDate() {
		return fDelegate.getExecutionStartDate();
	}

	@Override
	public EvaluationResult getLatestEvaluationResult(ExecutionResult executionResult) {
		// Passes the given execution result through; which evaluation counts as latest for it is
		// decided by the delegate.
		return fDelegate.getLatestEvaluationResult(executionResult);
	}

	@Override
	public Version getLatestVersion() {
		// Returns a Version rather than a TestRun, so TestRun methods on the result need a cast.
		return fDelegate.getLatestVersion();
	}

	@Override
	public VersionNumber getLatestVersionNumber() {
		return fDelegate.getLatestVersionNumber();
	}

	@Override
	public Date getModificationDate() {
		return fDelegate.getModificationDate();
	}

	@Override
	public User getModificationUser() {
		return fDelegate.getModificationUser();
	}

	@Override
	public String getName() {
		return fDelegate.getName();
	}

	@Override
	public Version getNextVersion() {
		return fDelegate.getNextVersion();
	}

	@Override
	public Procedure getPlannedProcedure() {
		return fDelegate.getPlannedProcedure();
	}

	@Override
	public PlanningConfiguration getPlanningConfiguration() {
		return fDelegate.getPlanningConfiguration();
	}

	@Override
	public Version getPreviousVersion() {
		return fDelegate.getPreviousVersion();
	}

	@Override
	public TestRunState getState() {
		return fDelegate.getState();
	}

	@Override
	public Object getSuspiciousSources() {
		return fDelegate.getSuspiciousSources();
	}

	@Override
	public TestCase getTestCase() {
		return fDelegate.getTestCase();
	}

	@Override
	public List<? extends ExecutionResultVersionMetaData> getTestRunHistory() {
		return fDelegate.getTestRunHistory();
	}

	@Override
	public TestRun getVersion(EvaluationResultVersionMetaData versionNumber) {
		// Java picks among the three getVersion overloads at compile time from the argument's
		// declared type; the two metadata overloads return a TestRun, the VersionNumber one a
		// Version.
		return fDelegate.getVersion(versionNumber);
	}

	@Override
	public TestRun getVersion(ExecutionResultVersionMetaData versionNumber) {
		return fDelegate.getVersion(versionNumber);
	}

	@Override
	public Version getVersion(VersionNumber versionNumber) {
		return fDelegate.getVersion(versionNumber);
	}

	@Override
	public VersioningState getVersioningState() {
		return fDelegate.getVersioningState();
	}

	@Override
	public VersionMetaData getVersionMetaData() {
		return fDelegate.getVersionMetaData();
	}

	@Override
	public VersionNumber getVersionNumber() {
		return fDelegate.getVersionNumber();
	}

	@Override
	public boolean hasProcedureDeviation() {
		return fDelegate.hasProcedureDeviation();
	}

	@Override
	public boolean hasUncommitedChanges() {
		return fDelegate.hasUncommitedChanges();
	}

	@Override
	public boolean isDeletePossible() {
		return fDelegate.isDeletePossible();
	}

	@Override
	public boolean isEvaluationClosed() {
		return fDelegate.isEvaluationClosed();
	}

	@Override
	public boolean isInvalid() {
		return fDelegate.isInvalid();
	}

	@Override
	public boolean isLatestVersion() {
		return fDelegate.isLatestVersion();
	}

	@Override
	public boolean isOutdatedOrSuspicious() {
		return fDelegate.isOutdatedOrSuspicious();
	}

	@Override
	public void setCampaign(Campaign campaign) throws MissingRightException {
		// Setters for campaign, comment and invalid flag may throw MissingRightException from the
		// delegate; the proxy adds no check of its own.
		fDelegate.setCampaign(campaign);
	}

	@Override
	public void setComment(String comment) throws MissingRightException {
		fDelegate.setComment(comment);
	}

	@Override
	public void setInvalid(boolean invalid) throws MissingRightException {
		fDelegate.setInvalid(invalid);
	}

	@Override
	public void solveConflict() {
		fDelegate.solveConflict();
	}

	@Override
	public void updateFromServer() {
		fDelegate.updateFromServer();
	}

	@Override
	public TestCase getLatestTestCase() {
		return fDelegate.getLatestTestCase();
	}

	@Override
	@Deprecated
	public VersionMetaData getFirstVersionMetaData() {
		// Marked deprecated, so callers get a compiler warning, but it still forwards like every
		// other method.
		return fDelegate.getFirstVersionMetaData();
	}

	public VersionMetaData getLatestVersionMetaData() {
		return fDelegate.getLatestVersionMetaData();
	}

	@Override
	public Note createNote() throws MissingRightException {
		return fDelegate.createNote();
	}

	@Override
	public Note generateNote() throws MissingRightException {
		return fDelegate.generateNote();
	}

	@Override
	public List<? extends Note> getDeletedNotes() {
		return fDelegate.getDeletedNotes();
	}

	@Override
	public List<? extends Note> getNotes() {
		return fDelegate.getNotes();
	}

	@Override
	public void setPlannedProcedure(Procedure procedure) {
		// The planned procedure is set on the delegate and read back from there by
		// getPlannedProcedure; getExecutedProcedure is a separate value.
		fDelegate.setPlannedProcedure(procedure);
	}

	@Override
	public void deleteRecursive() throws MissingRightException {
		fDelegate.deleteRecursive();
	}

	@Override
	public void updateAllLinks() throws MissingRightException, IllegalStateException {
		fDelegate.updateAllLinks();
	}

	@Override
	public boolean isDeleted() {
		return fDelegate.isDeleted();
	}

	@Override
	public boolean isReference() {
		return fDelegate.isReference();
	}

	@Override
	public TestRun getOriginal() {
		// Returns the delegate's original run unwrapped; like isReference and isCurrent, it is
		// answered entirely by the delegate.
		return fDelegate.getOriginal();
	}

	@Override
	public boolean isCurrent() {
		return fDelegate.isCurrent();
	}

	@Override
	public long getElementId() {
		return fDelegate.getElementId();
	}

	@Override
	public Long getVersionId() {
		return fDelegate.getVersionId();
	}

	@Override
	public long getProjectId() {
		return fDelegate.getProjectId();
	}

	@Override
	public boolean isSuspicious() {
		return fDelegate.isSuspicious();
	}
}
