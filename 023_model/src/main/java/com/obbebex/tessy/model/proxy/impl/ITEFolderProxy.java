/*
 * Adapts a test-definition chapter to the folder-proxy API by holding one chapter and passing
 * every interface call straight to it, so the same object can be used wherever a FolderProxy or a
 * TestDefinitionChapter is expected. Arguments, return values and thrown exceptions pass through
 * unchanged. Objects returned by navigation and factory methods are the delegate's own and are not
 * wrapped again. Equality and hashing are taken from the wrapped chapter, so the wrapper holds no
 * state of its own.
 */
package com.obbebex.tessy.model.proxy.impl;

import com.obbebex.ite.model.common.api.attributes.Attribute;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.document.DocumentChapter;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.common.api.document.DocumentText;
import com.obbebex.ite.model.common.api.document.DuplicateIdException;
import com.obbebex.ite.model.common.api.document.FormatedDocumentText;
import com.obbebex.ite.model.common.api.document.IllegalMoveException;
import com.obbebex.ite.model.common.api.document.VersioningState;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.exception.UncommitedLinkTargetException;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttribute;
import com.obbebex.ite.model.common.api.versioning.Version;
import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.tessy.model.proxy.api.FolderProxy;

import java.util.Iterator;
import java.util.List;

public class ITEFolderProxy implements FolderProxy, TestDefinitionChapter {
	/**
	 * The single wrapped chapter, fixed at construction; every read and write of chapter data goes
	 * through it, so two proxies around the same chapter observe the same state.
	 */
	private final TestDefinitionChapter fDelegate;



	/**
	 * Stores the chapter as given, with no null check; a null delegate only shows up later as a
	 * NullPointerException from the first forwarded call or from hashCode.
	 */
	public ITEFolderProxy(TestDefinitionChapter delegate) {
		fDelegate = delegate;
	}



	/**
	 * Returns the same instance that was passed to the constructor, letting callers step from the
	 * proxy back to the underlying model object.
	 */
	@Override
	public TestDefinitionChapter getDelegate() {
		return fDelegate;
	}


	/**
	 * Two proxies are equal when their wrapped chapters are equal by the chapter's own equals.
	 * Null, other types and the bare chapter itself all compare false, so proxy.equals(chapter) is
	 * false even for the very chapter it wraps.
	 */
	@Override
	public boolean equals(Object other) {
		if(other instanceof ITEFolderProxy) {
			return fDelegate.equals(((ITEFolderProxy) other).fDelegate);
		}
		return false;
	}

	/**
	 * Uses the delegate's hash so that proxies equal under equals above also hash alike, as
	 * hash-based collections require.
	 */
	@Override
	public int hashCode() {
		return fDelegate.hashCode();
	}

	/**
	 * Checked exceptions from the delegate's commit reach the caller unchanged; the proxy adds no
	 * handling of its own.
	 */
	@Override
	public void commitChanges(String commitComment,
			boolean major)
					throws UncommitedLinkTargetException, MissingRightException {
		fDelegate.commitChanges(commitComment, major);
	}

	/**
	 * The new chapter is returned exactly as the delegate created it, not inside an
	 * ITEFolderProxy, so a caller that needs the proxy type has to wrap it.
	 */
	@Override
	public TestDefinitionChapter createDocumentChapter() {
		return fDelegate.createDocumentChapter();
	}

	@Override
	public DocumentText createDocumentText() {
		return fDelegate.createDocumentText();
	}

	@Override
	public FormatedDocumentText createFormatedDocumentText() {
		return fDelegate.createFormatedDocumentText();
	}

	@Override
	public TestDefinition createTestDefinition() {
		return fDelegate.createTestDefinition();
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

	/**
	 * Child parts come back as the delegate provides them, none converted to a proxy; comparing
	 * one with a proxy through equals therefore yields false.
	 */
	@Override
	public List<? extends DocumentPart> getChilds() {
		return fDelegate.getChilds();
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
	public Version getLatestVersion() {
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
	public TestDefinitionChapter getNextVersion() {
		return fDelegate.getNextVersion();
	}

	/**
	 * Returns the raw parent chapter. Wrapping it in a new ITEFolderProxy gives an object equal to
	 * any other proxy around that same parent, because equality follows the delegate.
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
	public TestDefinitionChapter getPreviousVersion() {
		return fDelegate.getPreviousVersion();
	}

	@Override
	public List<? extends TestDefinitionChapter> getSubChapters() {
		return fDelegate.getSubChapters();
	}

	@Override
	public List<? extends TestDefinition> getTestDefinitions() {
		return fDelegate.getTestDefinitions();
	}

	@Override
	public String getTitle() {
		return fDelegate.getTitle();
	}

	@Override
	public TestDefinitionChapter getVersion(VersionNumber versionNumber) {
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
	 * Any IllegalMoveException comes from the delegate; the proxy makes no check of the target
	 * chapter before forwarding.
	 */
	@Override
	public void moveTo(DocumentChapter documentChapter)
			throws IllegalMoveException {
		fDelegate.moveTo(documentChapter);
	}

	@Override
	public void moveToPositionInParentChapter(int position) {
		fDelegate.moveToPositionInParentChapter(position);
	}

	/**
	 * A DuplicateIdException from the delegate passes through, and no copy of the id is kept here,
	 * so getDocumentPartId always reads the delegate's current value.
	 */
	@Override
	public void setDocumentPartId(int documentId) throws DuplicateIdException {
		fDelegate.setDocumentPartId(documentId);
	}

	/**
	 * The list goes to the delegate as passed; the proxy itself neither validates nor copies it.
	 */
	@Override
	public void setOrder(List<? extends DocumentPart> newOrder) {
		fDelegate.setOrder(newOrder);
	}

	@Override
	public void setTitle(String title) {
		fDelegate.setTitle(title);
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

	@Override
	public VersionMetaData getFirstVersionMetaData() {
		return fDelegate.getFirstVersionMetaData();
	}

	@Override
	public VersionMetaData getLatestVersionMetaData() {
		return fDelegate.getLatestVersionMetaData();
	}

	/**
	 * Note here is the same type as the imported Note used by getNotes; a MissingRightException
	 * from the delegate propagates unchanged.
	 */
	@Override
	public com.obbebex.ite.note.api.Note createNote() throws MissingRightException {
		return fDelegate.createNote();
	}

	@Override
	public com.obbebex.ite.note.api.Note generateNote() throws MissingRightException {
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
	 * Returned boxed as the delegate gives it; unlike getElementId and getProjectId, the type
	 * admits null, and unboxing a null into a long would throw.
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
	public boolean hasVersionDrivingChanges() {
		return fDelegate.hasVersionDrivingChanges();
	}

	@Override
	public boolean hasOnlyAttributesChanges() {
		return fDelegate.hasOnlyAttributesChanges();
	}
}
