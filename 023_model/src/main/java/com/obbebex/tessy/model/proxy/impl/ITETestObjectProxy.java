/*
 * Wraps a Procedure so it can also be used as a TestObjectProxy. Every interface method forwards
 * to the wrapped procedure with the same arguments and returns its result or exception untouched,
 * so versioning, attributes, notes, reference items and linking all live in that procedure. The
 * proxy adds only equality: equals and hashCode follow the delegate, so proxies made separately
 * around the same procedure act as one key in hash-based collections. Methods that return
 * procedures hand back the delegate's objects, not new proxies.
 */
package com.obbebex.tessy.model.proxy.impl;

import com.obbebex.ite.model.common.api.attributes.Attribute;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.document.VersioningState;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.exception.UncommitedLinkTargetException;
import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureRequirementLinking;
import com.obbebex.ite.procedure.api.ProcedureType;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.testdefinition.api.State;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.tessy.model.proxy.api.TestObjectProxy;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Proxy for the procedure "test object"
 * 
 *
 */
public class ITETestObjectProxy implements TestObjectProxy, Procedure {

	/**
	 * Delegate for the proxy
	 */
	private final Procedure fDelegate;

	/**
	 * Keeps the passed procedure as the single target of all calls; the field is final, so a proxy
	 * never switches procedures, and its hashCode stays stable as long as the delegate's own hash
	 * does.
	 */
	public ITETestObjectProxy(Procedure iteProcedure) {
		fDelegate = iteProcedure;
	}

	@Override
	public Procedure getDelegate() {
		return fDelegate;
	}

	/**
	 * Checks if a given object is a procedure proxy which points to the same delegate object as this proxy.
	 * 
	 * 2 objects are equal if they have the same procedure proxy delegate object
	 */
	@Override
	public boolean equals(Object other) {
		// Only another ITETestObjectProxy can match, and a null argument fails the instanceof
		// test; a bare Procedure, even this proxy's own delegate, gives false, so
		// proxy.equals(proxy.getDelegate()) is false.
		if (other instanceof ITETestObjectProxy) {

			// Equality is the delegate's equals on the two wrapped procedures, so proxies created
			// at different times around equal procedures are equal.
			return this.fDelegate.equals(((ITETestObjectProxy) other).fDelegate);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses the delegate's hash so it agrees with equals: proxies whose delegates are equal get
		// equal hashes.
		return fDelegate.hashCode();
	}

	@Override
	public void commitChanges(String commitComment, boolean major) throws UncommitedLinkTargetException,
			MissingRightException {
		// Passes the comment and major flag straight through; the checked exceptions come from the
		// delegate and are not caught here.
		fDelegate.commitChanges(commitComment, major);
	}

	@Override
	public void delete() {
		fDelegate.delete();
	}

	@Override
	public List<? extends VersionMetaData> getAllVersionMetaData() {
		return fDelegate.getAllVersionMetaData();
	}

	@Override
	public Procedure getLatestVersion() {
		// Returns whatever Procedure the delegate yields, without wrapping it in a new proxy; a
		// caller that needs a TestObjectProxy for another version would have to wrap it.
		return fDelegate.getLatestVersion();
	}

	@Override
	public VersionNumber getLatestVersionNumber() {
		return fDelegate.getLatestVersionNumber();
	}

	@Override
	public String getName() {
		return fDelegate.getName();
	}

	@Override
	public Procedure getNextVersion() {
		return fDelegate.getNextVersion();
	}

	@Override
	public Procedure getPreviousVersion() {
		return fDelegate.getPreviousVersion();
	}

	@Override
	public String getProcedureLanguage() {
		return fDelegate.getProcedureLanguage();
	}

	@Override
	public String getProcedureText() {
		return fDelegate.getProcedureText();
	}

	@Override
	public ProcedureType getProcedureType() {
		return fDelegate.getProcedureType();
	}

	@Override
	public Set<VersionNumber> getSemanticEqualsVersionNumbers() {
		return fDelegate.getSemanticEqualsVersionNumbers();
	}

	@Override
	public State getState() {
		return fDelegate.getState();
	}

	@Override
	public TestDefinition getTestDefinition() {
		return fDelegate.getTestDefinition();
	}

	@Override
	public TestMean getTestMean() {
		return fDelegate.getTestMean();
	}

	@Override
	public Procedure getVersion(VersionNumber versionNumber) {
		// Forwards the lookup; as with getLatestVersion, the result is the delegate's procedure,
		// not a proxy.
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
	public boolean hasUncommitedChanges() {
		return fDelegate.hasUncommitedChanges();
	}

	@Override
	public boolean isLatestVersion() {
		return fDelegate.isLatestVersion();
	}

	@Override
	public boolean isSemanticEqual(VersionNumber secondVersionNumber) {
		return fDelegate.isSemanticEqual(secondVersionNumber);
	}

	@Override
	public boolean isSuspicious() {
		return fDelegate.isSuspicious();
	}

	@Override
	public void setProcedureLanguage(String language) {
		fDelegate.setProcedureLanguage(language);
	}

	@Override
	public void setProcedureText(String text) {
		fDelegate.setProcedureText(text);
	}

	@Override
	public void setProcedureType(ProcedureType type) {
		fDelegate.setProcedureType(type);
	}

	@Override
	public Set<VersionNumber> setSemanticEqual(VersionNumber secondVersionNumber) throws MissingRightException {
		// Forwards and lets MissingRightException from the delegate reach the caller; the returned
		// set is the delegate's own result.
		return fDelegate.setSemanticEqual(secondVersionNumber);
	}

	@Override
	public void setState(State state) {
		fDelegate.setState(state);
	}

	@Override
	public void setTestMean(TestMean testMean) {
		fDelegate.setTestMean(testMean);
	}

	@Override
	public void solveConflict() {
		fDelegate.solveConflict();
	}

	@Override
	public void unsetSemanticEqual() throws MissingRightException {
		fDelegate.unsetSemanticEqual();
	}

	@Override
	public void updateFromServer() {
		fDelegate.updateFromServer();
	}

	@Override
	public void updateTestDefinition(TestDefinition testDefinition) {
		fDelegate.updateTestDefinition(testDefinition);
	}

	@Override
	public Attribute createAttribute(AttributeType type, String name) {
		// Attribute creation, lookup, setting and removal all act on the delegate; the proxy
		// caches nothing, so a value set through the proxy is seen through the delegate at once.
		return fDelegate.createAttribute(type, name);
	}

	@Override
	public Attribute getAttribute(String name) {
		return fDelegate.getAttribute(name);
	}

	@Override
	public Iterator<? extends Attribute> getAttributeIterator() {
		return fDelegate.getAttributeIterator();
	}

	@Override
	public List<? extends Attribute> getAttributeList() {
		return fDelegate.getAttributeList();
	}

	@Override
	public Object getAttributeValue(String name) {
		return fDelegate.getAttributeValue(name);
	}

	@Override
	public void removeAttribute(String name) {
		 fDelegate.removeAttribute(name);
	}

	@Override
	public Object setAttributeValue(String name, Object value) {
		return fDelegate.setAttributeValue(name, value);
	}

	@Override
	public boolean isDeletePossible() {
		return fDelegate.isDeletePossible();
	}

	@Override
	public VersionMetaData getFirstVersionMetaData() {
		return fDelegate.getFirstVersionMetaData();
	}

	@Override
	public VersionMetaData getLatestVersionMetaData() {
		return fDelegate.getLatestVersionMetaData();
	}

	@Override
	public Note createNote() throws MissingRightException {
		return fDelegate.createNote();
	}

	@Override
	public ReferenceItem createReferenceItem() {
		// Creates the item on the delegate and returns it as the delegate gives it, not as an
		// ITEReferenceItemProxy.
		return fDelegate.createReferenceItem();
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
	public List<? extends ReferenceItem> getReferenceItems() {
		return fDelegate.getReferenceItems();
	}

	@Override
	public ProcedureRequirementLinking getRequirementLinking() {
		return fDelegate.getRequirementLinking();
	}

	@Override
	public void deleteRecursive() throws MissingRightException {
		// Recursive delete, like commit and link update, runs entirely in the delegate; any
		// exception it throws reaches the caller unchanged.
		fDelegate.deleteRecursive();
	}

	@Override
	public void updateAllLinks() throws MissingRightException, IllegalStateException {
		fDelegate.updateAllLinks();
	}

	@Override
	public boolean hasUserProcedureManagerRole() {
		return fDelegate.hasUserProcedureManagerRole();
	}

	@Override
	public boolean hasVersioningDrivingChanges() {
		return fDelegate.hasVersioningDrivingChanges();
	}

	@Override
	public List<? extends Attribute> getOwnAttributeList() {
		return fDelegate.getOwnAttributeList();
	}

	@Override
	public boolean isDeleted() {
		return fDelegate.isDeleted();
	}

	@Override
	public Long getVersionId() {
		return fDelegate.getVersionId();
	}

	@Override
	public long getElementId() {
		// Element and project ids come from the delegate as primitive long, while getVersionId
		// returns a boxed Long.
		return fDelegate.getElementId();
	}

	@Override
	public long getProjectId() {
		return fDelegate.getProjectId();
	}
}
