/*
 * Wraps one test definition so it can serve as a ModuleProxy while still acting as a
 * TestDefinition, forwarding each interface method to the wrapped object with the same arguments.
 * Nothing is cached. State, texts, initial conditions, semantic-equality sets and versions are
 * read from and written to the delegate on each call, so the proxy always reflects the
 * definition's current state. Returned definitions, chapters and conditions are the delegate's own
 * objects. Equality and hashing follow the wrapped definition.
 */
package com.obbebex.tessy.model.proxy.impl;

import com.obbebex.ite.model.common.api.attributes.Attribute;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.document.DocumentChapter;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.common.api.document.DuplicateIdException;
import com.obbebex.ite.model.common.api.document.IllegalMoveException;
import com.obbebex.ite.model.common.api.document.VersioningState;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.exception.UncommitedLinkTargetException;
import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttribute;
import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.testdefinition.api.InitialCondition;
import com.obbebex.ite.testdefinition.api.InitialConditionDefaultSet;
import com.obbebex.ite.testdefinition.api.State;
import com.obbebex.ite.testdefinition.api.SuspiciousRequirement;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.ite.testdefinition.api.TestDefinitionRequirementLinking;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.tessy.model.proxy.api.ModuleProxy;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ITEModuleProxy implements ModuleProxy, TestDefinition {
	/**
	 * The one wrapped definition; it is final, so a proxy stays bound to the same definition for
	 * its whole life.
	 */
	private final TestDefinition fDelegate;



	/**
	 * Accepts the definition without checking it; a null is stored as is and fails only at the
	 * first forwarded call or at hashCode.
	 */
	public ITEModuleProxy(TestDefinition delegate) {
		fDelegate = delegate;
	}



	/**
	 * Returns the exact definition passed in, the way out of the proxy layer to the underlying
	 * test definition.
	 */
	@Override
	public TestDefinition getDelegate() {
		return fDelegate;
	}

	/**
	 * Equal only to another ITEModuleProxy whose wrapped definition is equal by the definition's
	 * own equals. The bare definition, null and any other type all give false, so a proxy and the
	 * definition it wraps never compare equal.
	 */
	@Override
	public boolean equals(Object other) {
		if(other instanceof ITEModuleProxy) {
			return fDelegate.equals(((ITEModuleProxy) other).fDelegate);
		}
		return false;
	}

	/**
	 * Mirrors the delegate's hash, keeping it consistent with equals above: two proxies over equal
	 * definitions produce the same value.
	 */
	@Override
	public int hashCode() {
		return fDelegate.hashCode();
	}

	/**
	 * The default set is handed over untouched; getDefaultSet later reads it back from the
	 * delegate, not from any field here.
	 */
	@Override
	public void assignDefaultSet(InitialConditionDefaultSet defaultSet) {
		fDelegate.assignDefaultSet(defaultSet);
	}

	/**
	 * Both checked exceptions originate in the delegate and pass through unchanged; the proxy does
	 * nothing before or after the commit.
	 */
	@Override
	public void commitChanges(String commitComment,
			boolean major)
					throws UncommitedLinkTargetException, MissingRightException {
		fDelegate.commitChanges(commitComment, major);
	}

	/**
	 * The created condition is the delegate's own object; it also appears in getInitialConditions
	 * only as far as the delegate itself records it.
	 */
	@Override
	public InitialCondition createInitialCondition() {
		return fDelegate.createInitialCondition();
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
	public AttachedFileHierarchy getAttachedFiles() {
		return fDelegate.getAttachedFiles();
	}

	@Override
	public String getChapter() {
		return fDelegate.getChapter();
	}

	@Override
	public int getChapterLevel() {
		return fDelegate.getChapterLevel();
	}

	@Override
	public List<Integer> getChapterNumbering() {
		return fDelegate.getChapterNumbering();
	}

	@Override
	public List<? extends DocumentPart> getChilds() {
		return fDelegate.getChilds();
	}

	@Override
	public InitialConditionDefaultSet getDefaultSet() {
		return fDelegate.getDefaultSet();
	}

	@Override
	public String getDescription() {
		return fDelegate.getDescription();
	}

	@Override
	public TestDefinitionDocument getDocument() {
		return fDelegate.getDocument();
	}

	@Override
	public int getDocumentPartId() {
		return fDelegate.getDocumentPartId();
	}

	@Override
	public List<? extends InitialCondition> getInitialConditions() {
		return fDelegate.getInitialConditions();
	}

	/**
	 * Returns the raw latest definition rather than a proxy, so comparing the result with this
	 * proxy via equals is false even when it is the same version.
	 */
	@Override
	public TestDefinition getLatestVersion() {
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
	public TestDefinition getNextVersion() {
		return fDelegate.getNextVersion();
	}

	/**
	 * The parent is a bare chapter; to use it through the folder proxy API it has to be wrapped
	 * separately.
	 */
	@Override
	public TestDefinitionChapter getParent() {
		return fDelegate.getParent();
	}

	@Override
	public List<? extends TestDefinitionChapter> getParentPath() {
		return fDelegate.getParentPath();
	}

	@Override
	public int getPositionInDocument() {
		return fDelegate.getPositionInDocument();
	}

	@Override
	public int getPositionInParentChapter() {
		return fDelegate.getPositionInParentChapter();
	}

	@Override
	public TestDefinition getPreviousVersion() {
		return fDelegate.getPreviousVersion();
	}

	@Override
	public TestDefinitionRequirementLinking getRequirementLinking() {
		return fDelegate.getRequirementLinking();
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
	public List<? extends SuspiciousRequirement> getSuspiciousRequirementSources() {
		return fDelegate.getSuspiciousRequirementSources();
	}

	@Override
	public int getTestDefinitionId() {
		return fDelegate.getTestDefinitionId();
	}

	@Override
	public String getTestDefinitionText() {
		return fDelegate.getTestDefinitionText();
	}

	@Override
	public TestMean getTestMean() {
		return fDelegate.getTestMean();
	}

	@Override
	public String getText() {
		return fDelegate.getText();
	}

	@Override
	public TestDefinition getVersion(VersionNumber versionNumber) {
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
	public boolean hasChilds() {
		return fDelegate.hasChilds();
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
	public boolean isLeaf() {
		return fDelegate.isLeaf();
	}

	/**
	 * The comparison is decided entirely by the delegate; the proxy passes the version number on
	 * without checking it.
	 */
	@Override
	public boolean isSemanticEqual(VersionNumber secondVersionNumber) {
		return fDelegate.isSemanticEqual(secondVersionNumber);
	}

	@Override
	public boolean isSuspicious() {
		return fDelegate.isSuspicious();
	}

	@Override
	public void moveTo(DocumentChapter documentChapter) throws IllegalMoveException {
		fDelegate.moveTo(documentChapter);
	}

	@Override
	public void moveToPositionInParentChapter(int position) {
		fDelegate.moveToPositionInParentChapter(position);
	}

	@Override
	public void setDescription(String description) {
		fDelegate.setDescription(description);
	}

	@Override
	public void setDocumentPartId(int documentId) throws DuplicateIdException {
		fDelegate.setDocumentPartId(documentId);
	}

	/**
	 * The returned set is exactly what the delegate produced; the proxy neither copies it nor
	 * checks its contents. A missing right surfaces as the delegate's MissingRightException.
	 */
	@Override
	public Set<VersionNumber> setSemanticEqual(VersionNumber secondVersionNumber) throws MissingRightException {
		return fDelegate.setSemanticEqual(secondVersionNumber);
	}

	@Override
	public void setState(State state) {
		fDelegate.setState(state);
	}

	/**
	 * A DuplicateIdException from the delegate reaches the caller; getTestDefinitionId then reads
	 * the delegate's value, since no id is held here.
	 */
	@Override
	public void setTestDefinitionId(int id) throws DuplicateIdException {
		fDelegate.setTestDefinitionId(id);
	}

	@Override
	public void setTestDefinitionText(String text) {
		fDelegate.setTestDefinitionText(text);
	}

	@Override
	public void setTestMean(TestMean testMean) {
		fDelegate.setTestMean(testMean);
	}

	@Override
	public void setText(String text) {
		fDelegate.setText(text);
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
	public Attribute createAttribute(AttributeType type, String name) {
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

	/**
	 * Forwards like every other method. Together with getLatestVersionMetaData and
	 * getAllVersionMetaData, it exposes the delegate's version metadata unchanged.
	 */
	public VersionMetaData getFirstVersionMetaData() {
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

	/**
	 * Recursive deletion and its right check both happen in the delegate; the proxy keeps pointing
	 * at the deleted definition afterwards, and isDeleted reports its state.
	 */
	@Override
	public void deleteRecursive() throws MissingRightException {
		fDelegate.deleteRecursive();
	}

	/**
	 * IllegalStateException is unchecked, so listing it documents the behaviour rather than
	 * forcing callers to catch it; both exceptions come straight from the delegate.
	 */
	@Override
	public void updateAllLinks() throws MissingRightException, IllegalStateException {
		fDelegate.updateAllLinks();
	}

	/**
	 * The new order is passed on as given; the proxy neither validates nor copies the list before
	 * the delegate applies it.
	 */
	@Override
	public void setInitialConditionOrder(List<InitialCondition> newInitialConditionOrder) {
		fDelegate.setInitialConditionOrder(newInitialConditionOrder);
	}

	@Override
	public boolean hasVersionDrivingChanges() {
		return fDelegate.hasVersionDrivingChanges();
	}

	@Override
	public boolean isDeleted() {
		return fDelegate.isDeleted();
	}

	@Override
	public List<? extends Attribute> getOwnAttributeList() {
		return fDelegate.getOwnAttributeList();
	}

	@Override
	public long getElementId() {
		return fDelegate.getElementId();
	}

	@Override
	public long getProjectId() {
		return fDelegate.getProjectId();
	}

	/**
	 * Boxed as returned by the delegate; the type admits null, which would throw on unboxing to a
	 * long.
	 */
	@Override
	public Long getVersionId() {
		return fDelegate.getVersionId();
	}

	@Override
	public VersionedAttribute getVersionedAttribute(String name) {
		return fDelegate.getVersionedAttribute(name);
	}

	@Override
	public void removeVersionedAttribute(String name) {
		fDelegate.removeVersionedAttribute(name);
	}

	@Override
	public VersionedAttribute createVersionedAttribute(AttributeType type, String name) {
		return fDelegate.createVersionedAttribute(type, name);
	}

	@Override
	public List<? extends VersionedAttribute> getVersionedAttributes() {
		return fDelegate.getVersionedAttributes();
	}

	@Override
	public boolean hasVersionedAttributeNamed(String name) {
		return fDelegate.hasVersionedAttributeNamed(name);
	}

	@Override
	public boolean hasOnlyAttributesChanges() {
		return fDelegate.hasOnlyAttributesChanges();
	}
}
