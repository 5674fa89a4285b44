/*
 * Wraps a test definition document so that one object serves both as the GUI's DocumentProxy and
 * as a full TestDefinitionDocument. Apart from getDelegate, equals, hashCode and the two
 * version-metadata getters that return null, each method passes its arguments to the wrapped
 * document. It then returns that document's result, or lets its exception through, unchanged. The
 * proxy holds no state besides that reference, so reads and edits through it and through the
 * delegate act on the same object. Equality follows the delegate, so separately created proxies
 * for one document can stand in for each other as set members or map keys.
 */
package com.obbebex.tessy.model.proxy.impl;

import com.obbebex.ite.model.common.api.attributes.Attribute;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.attributes.definitions.AttributeDefinitionProvider;
import com.obbebex.ite.model.common.api.document.CommitConflictCallback;
import com.obbebex.ite.model.common.api.document.DocumentChapter;
import com.obbebex.ite.model.common.api.document.DocumentIterator;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.common.api.document.DocumentText;
import com.obbebex.ite.model.common.api.document.DuplicateIdException;
import com.obbebex.ite.model.common.api.document.FormatedDocumentText;
import com.obbebex.ite.model.common.api.document.IllegalMoveException;
import com.obbebex.ite.model.common.api.document.StructureChangesCallback;
import com.obbebex.ite.model.common.api.document.VersioningState;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.exception.UncommitedLinkTargetException;
import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttribute;
import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.user.api.User;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.tessy.model.proxy.api.DocumentProxy;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implementation for {@link DocumentProxy}.
 */
public class ITEDocumentProxy implements DocumentProxy, TestDefinitionDocument
{
    /**
     * Assigned once in the constructor and never replaced. Every forwarding method reads it, so it
     * is the proxy's only source of data.
     */
    private final TestDefinitionDocument fDelegate;


    /**
     * The delegate is stored without a null check. With null, hashCode still returns 0, but each
     * forwarded call throws NullPointerException.
     */
    public ITEDocumentProxy(TestDefinitionDocument delegate)
    {
        fDelegate = delegate;
    }


    /**
     * {@inheritDoc}
     */
    public TestDefinitionDocument getDelegate()
    {
        // Returns the wrapped instance itself, which lets callers get back the plain domain object
        // behind the proxy.
        return fDelegate;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other)
    {
        // Only another ITEDocumentProxy can be equal. A raw TestDefinitionDocument never is, even
        // when it is this proxy's own delegate, so proxies and unwrapped documents in one
        // collection count as different entries.
        if(other instanceof ITEDocumentProxy)
        {
            ITEDocumentProxy proxy = (ITEDocumentProxy)other;
            // The comparison is handed to the wrapped documents, so two proxies made by separate
            // ProxyFactory.createProxy calls for one document are equal.
            return fDelegate.equals(proxy.fDelegate);
        }
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashes the delegate, so proxies that are equal under equals also hash alike. A null
        // delegate hashes to 0.
        return fDelegate == null ? 0 : fDelegate.hashCode();
    }


    /**
     * {@inheritDoc}
     */
    public void breakLock() throws MissingRightException
    {
        // Lock-breaking and its MissingRightException go straight to the delegate; the proxy adds
        // no right checks of its own.
        fDelegate.breakLock();
    }


    /**
     * {@inheritDoc}
     */
    public void commitAllDocumentChanges(String commitComment, boolean major, boolean commitModifiedVersion,
            IProgressMonitor monitor, CommitConflictCallback conflictCallback) throws UncommitedLinkTargetException,
            MissingRightException
    {
        // The progress monitor and conflict callback are handed to the delegate as given. The
        // proxy neither reports progress nor resolves conflicts itself.
        fDelegate.commitAllDocumentChanges(commitComment, major, commitModifiedVersion, monitor, conflictCallback);
    }


    /**
     * {@inheritDoc}
     */
    public void commitChanges(String commitComment, boolean major) throws UncommitedLinkTargetException,
            MissingRightException
    {
        // Nothing here catches exceptions, so UncommitedLinkTargetException and
        // MissingRightException from the delegate reach the caller unchanged.
        fDelegate.commitChanges(commitComment, major);
    }


    /**
     * {@inheritDoc}
     */
    public void commitDocumentStructureChanges(String commitComment, boolean major) throws MissingRightException
    {
        fDelegate.commitDocumentStructureChanges(commitComment, major);
    }


    /**
     * {@inheritDoc}
     */
    public void commitSomeDocumentChanges(List<DocumentPart> partsToCommit, String commitComment, boolean major,
            IProgressMonitor monitor, CommitConflictCallback conflictCallback) throws UncommitedLinkTargetException,
            MissingRightException
    {
        fDelegate.commitSomeDocumentChanges(partsToCommit, commitComment, major, monitor, conflictCallback);
    }


    /**
     * {@inheritDoc}
     */
    public DocumentText createDocumentText()
    {
        // Factory-style calls like this one return the delegate's newly created objects directly;
        // they are not wrapped in proxies.
        return fDelegate.createDocumentText();
    }


    /**
     * {@inheritDoc}
     */
    public FormatedDocumentText createFormatedDocumentText()
    {
        return fDelegate.createFormatedDocumentText();
    }


    /**
     * {@inheritDoc}
     */
    public TestDefinition createTestDefinition()
    {
        return fDelegate.createTestDefinition();
    }


    /**
     * {@inheritDoc}
     */
    public void delete()
    {
        // Deletion acts on the wrapped document. This proxy keeps its reference afterwards and
        // still forwards later calls to that same object.
        fDelegate.delete();
    }


    /**
     * {@inheritDoc}
     */
    public void forceUpdateDocumentFromServer()
    {
        fDelegate.forceUpdateDocumentFromServer();
    }


    /**
     * {@inheritDoc}
     */
    public String getAlias()
    {
        return fDelegate.getAlias();
    }


    /**
     * {@inheritDoc}
     */
    public List<? extends VersionMetaData> getAllVersionMetaData()
    {
        return fDelegate.getAllVersionMetaData();
    }


    /**
     * {@inheritDoc}
     */
    public String getChapter()
    {
        return fDelegate.getChapter();
    }


    /**
     * {@inheritDoc}
     */
    public int getChapterLevel()
    {
        return fDelegate.getChapterLevel();
    }


    /**
     * {@inheritDoc}
     */
    public List<Integer> getChapterNumbering()
    {
        return fDelegate.getChapterNumbering();
    }


    /**
     * {@inheritDoc}
     */
    public List<? extends DocumentPart> getChilds()
    {
        // Children come back as the delegate's own parts, not as proxies. ProxyFactory builds
        // child proxies separately from the delegate's children.
        return fDelegate.getChilds();
    }


    /**
     * {@inheritDoc}
     */
    public String getDescription()
    {
        return fDelegate.getDescription();
    }


    /**
     * {@inheritDoc}
     */
    public TestDefinitionDocument getDocument()
    {
        // The result comes from the delegate as is and is not replaced by this proxy, so comparing
        // it by reference with the proxy does not match.
        return fDelegate.getDocument();
    }


    /**
     * {@inheritDoc}
     */
    public int getDocumentPartId()
    {
        return fDelegate.getDocumentPartId();
    }


    /**
     * {@inheritDoc}
     */
    public DocumentIterator getDocumentIterator()
    {
        return fDelegate.getDocumentIterator();
    }


    /**
     * {@inheritDoc}
     */
    public DocumentIterator getDocumentIterator(int positionInDocument)
    {
        // The position argument is passed on without range checks; any validation is the
        // delegate's.
        return fDelegate.getDocumentIterator(positionInDocument);
    }


    /**
     * {@inheritDoc}
     */
    public DocumentPart getDocumentPart(int documentId)
    {
        return fDelegate.getDocumentPart(documentId);
    }


    /**
     * {@inheritDoc}
     */
    public Set<Integer> getDocumentPartIds()
    {
        return fDelegate.getDocumentPartIds();
    }


    /**
     * {@inheritDoc}
     */
    public TestDefinitionDocument getLatestVersion()
    {
        // The latest version is returned unwrapped. A caller that needs a proxy for it must call
        // ProxyFactory.createProxy again.
        return fDelegate.getLatestVersion();
    }


    /**
     * {@inheritDoc}
     */
    public VersionNumber getLatestVersionNumber()
    {
        return fDelegate.getLatestVersionNumber();
    }


    /**
     * {@inheritDoc}
     */
    public String getLockReason()
    {
        return fDelegate.getLockReason();
    }


    /**
     * {@inheritDoc}
     */
    public Map<String, String> getMetaData()
    {
        return fDelegate.getMetaData();
    }


    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return fDelegate.getName();
    }


    /**
     * {@inheritDoc}
     */
    public int getPositionInDocument()
    {
        return fDelegate.getPositionInDocument();
    }


    /**
     * {@inheritDoc}
     */
    public int getPositionInParentChapter()
    {
        return fDelegate.getPositionInParentChapter();
    }


    /**
     * {@inheritDoc}
     */
    public Project getProject()
    {
        return fDelegate.getProject();
    }


    /**
     * {@inheritDoc}
     */
    public TestDefinition getTestDefinition(int id)
    {
        return fDelegate.getTestDefinition(id);
    }


    /**
     * {@inheritDoc}
     */
    public List<Integer> getTestDefinitionIds()
    {
        return fDelegate.getTestDefinitionIds();
    }


    /**
     * {@inheritDoc}
     */
    public List<? extends TestDefinition> getTestDefinitions()
    {
        return fDelegate.getTestDefinitions();
    }


    /**
     * {@inheritDoc}
     */
    public String getTitle()
    {
        return fDelegate.getTitle();
    }


    /**
     * {@inheritDoc}
     */
    public String getUserNameWhoLocked()
    {
        return fDelegate.getUserNameWhoLocked();
    }


    /**
     * {@inheritDoc}
     */
    public User getUserWhoLocked()
    {
        return fDelegate.getUserWhoLocked();
    }


    /**
     * {@inheritDoc}
     */
    public VersioningState getVersioningState()
    {
        return fDelegate.getVersioningState();
    }


    /**
     * {@inheritDoc}
     */
    public VersionMetaData getVersionMetaData()
    {
        return fDelegate.getVersionMetaData();
    }


    /**
     * {@inheritDoc}
     */
    public VersionNumber getVersionNumber()
    {
        return fDelegate.getVersionNumber();
    }


    /**
     * {@inheritDoc}
     */
    public boolean hasChilds()
    {
        // Child and change flags are read from the delegate on each call, so they reflect edits
        // made through either object.
        return fDelegate.hasChilds();
    }


    /**
     * {@inheritDoc}
     */
    public boolean hasDocumentStructureChanges()
    {
        return fDelegate.hasDocumentStructureChanges();
    }


    /**
     * {@inheritDoc}
     */
    public boolean hasUncommitedChanges()
    {
        return fDelegate.hasUncommitedChanges();
    }


    /**
     * {@inheritDoc}
     */
    public boolean isLatestVersion()
    {
        return fDelegate.isLatestVersion();
    }


    /**
     * {@inheritDoc}
     */
    public boolean isLeaf()
    {
        return fDelegate.isLeaf();
    }


    /**
     * {@inheritDoc}
     */
    public boolean isLocked()
    {
        return fDelegate.isLocked();
    }


    /**
     * {@inheritDoc}
     */
    public boolean isOnlyImportingAllowed()
    {
        return fDelegate.isOnlyImportingAllowed();
    }


    /**
     * {@inheritDoc}
     */
    public boolean isOnlyOneProcedureAllowed()
    {
        return fDelegate.isOnlyOneProcedureAllowed();
    }


    /**
     * {@inheritDoc}
     */
    public void lock(String reason) throws MissingRightException
    {
        // The proxy keeps no lock flag of its own. isLocked, getLockReason and the locking-user
        // getters all ask the delegate each time.
        fDelegate.lock(reason);
    }


    /**
     * {@inheritDoc}
     */
    public void moveTo(DocumentChapter documentChapter) throws IllegalMoveException
    {
        // IllegalMoveException from the delegate reaches the caller; the proxy does not check the
        // target chapter.
        fDelegate.moveTo(documentChapter);
    }


    /**
     * {@inheritDoc}
     */
    public void moveToPositionInParentChapter(int position)
    {
        fDelegate.moveToPositionInParentChapter(position);
    }


    /**
     * {@inheritDoc}
     */
    public void putMetaData(String key, String value)
    {
        // Metadata writes and removals change the delegate directly, and the proxy stores no copy
        // for getMetaData to return.
        fDelegate.putMetaData(key, value);
    }


    /**
     * {@inheritDoc}
     */
    public void refreshDocumentFromServer(StructureChangesCallback structureCallback)
    {
        // The structure callback is passed through untouched. The refresh and update calls run
        // entirely in the delegate.
        fDelegate.refreshDocumentFromServer(structureCallback);
    }


    /**
     * {@inheritDoc}
     */
    public void removeMetaData(String key)
    {
        fDelegate.removeMetaData(key);
    }


    /**
     * {@inheritDoc}
     */
    public void resetDocumentIdCounter()
    {
        fDelegate.resetDocumentIdCounter();
    }


    /**
     * {@inheritDoc}
     */
    public void setAlias(String alias)
    {
        fDelegate.setAlias(alias);
    }


    /**
     * {@inheritDoc}
     */
    public void setDescription(String description)
    {
        fDelegate.setDescription(description);
    }


    /**
     * {@inheritDoc}
     */
    public void setDocumentPartId(int documentId) throws DuplicateIdException
    {
        // DuplicateIdException from the delegate reaches the caller. No id bookkeeping happens in
        // the proxy.
        fDelegate.setDocumentPartId(documentId);
    }


    /**
     * {@inheritDoc}
     */
    public void setOnlyImportingAllowed(boolean onlyImport)
    {
        // The import-only and single-procedure flags live only in the delegate, and the matching
        // getters above read them back from there.
        fDelegate.setOnlyImportingAllowed(onlyImport);
    }


    /**
     * {@inheritDoc}
     */
    public void setOnlyOneProcedureAllowed(boolean onlyOne)
    {
        fDelegate.setOnlyOneProcedureAllowed(onlyOne);
    }


    /**
     * {@inheritDoc}
     */
    public void setOrder(List<? extends DocumentPart> newOrder)
    {
        // The list is forwarded as passed. Any proxies it contains are not unwrapped to their
        // domain objects first.
        fDelegate.setOrder(newOrder);
    }


    /**
     * {@inheritDoc}
     */
    public void setTitle(String title)
    {
        fDelegate.setTitle(title);
    }


    /**
     * {@inheritDoc}
     */
    public void solveConflict()
    {
        fDelegate.solveConflict();
    }


    /**
     * {@inheritDoc}
     */
    public void unlock() throws MissingRightException
    {
        fDelegate.unlock();
    }


    /**
     * {@inheritDoc}
     */
    public void updateFromServer()
    {
        fDelegate.updateFromServer();
    }


    /**
     * {@inheritDoc}
     */
    public TestDefinitionChapter createDocumentChapter()
    {
        // Chapter creation here and the chapter-navigation methods below return the delegate's
        // chapter objects, not folder proxies.
        return fDelegate.createDocumentChapter();
    }


    /**
     * {@inheritDoc}
     */
    public List<? extends TestDefinitionChapter> getSubChapters()
    {
        return fDelegate.getSubChapters();
    }


    /**
     * {@inheritDoc}
     */
    public TestDefinitionChapter getParent()
    {
        return fDelegate.getParent();
    }


    /**
     * {@inheritDoc}
     */
    public List<? extends TestDefinitionChapter> getParentPath()
    {
        return fDelegate.getParentPath();
    }


    /**
     * {@inheritDoc}
     */
    public TestDefinitionChapter getNextVersion()
    {
        // Version navigation returns the delegate's chapter versions unwrapped, so stepping
        // through versions leaves the proxy layer.
        return fDelegate.getNextVersion();
    }


    /**
     * {@inheritDoc}
     */
    public TestDefinitionChapter getPreviousVersion()
    {
        return fDelegate.getPreviousVersion();
    }


    /**
     * {@inheritDoc}
     */
    public TestDefinitionChapter getVersion(VersionNumber versionNumber)
    {
        return fDelegate.getVersion(versionNumber);
    }


    /**
     * {@inheritDoc}
     */
    public Attribute createAttribute(AttributeType type, String name)
    {
        // Attribute calls in this block are forwarded name for name. The proxy keeps no attribute
        // cache, so each read returns what the delegate gives at that moment.
        return fDelegate.createAttribute(type, name);
    }


    /**
     * {@inheritDoc}
     */
    public Attribute getAttribute(String name)
    {
        return fDelegate.getAttribute(name);
    }


    /**
     * {@inheritDoc}
     */
    public Iterator<? extends Attribute> getAttributeIterator()
    {
        return fDelegate.getAttributeIterator();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends Attribute> getAttributeList()
    {
        return fDelegate.getAttributeList();
    }


    /**
     * {@inheritDoc}
     */
    public Object getAttributeValue(String name)
    {
        return fDelegate.getAttributeValue(name);
    }


    /**
     * {@inheritDoc}
     */
    public void removeAttribute(String name)
    {
        fDelegate.removeAttribute(name);
    }


    /**
     * {@inheritDoc}
     */
    public Object setAttributeValue(String name, Object value)
    {
        return fDelegate.setAttributeValue(name, value);
    }


    /**
     * Always returns null.
     */
    public VersionMetaData getFirstVersionMetaData()
    {
        // Does not consult the delegate. getVersionMetaData and getAllVersionMetaData do forward,
        // but callers of this method get null and must handle it.
        return null;
    }


    /**
     * Always returns null.
     */
    public VersionMetaData getLatestVersionMetaData()
    {
        // Likewise answers without the delegate. getLatestVersionNumber, getLatestVersion and
        // isLatestVersion do forward, so details about the latest version must come from those.
        return null;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Note createNote() throws MissingRightException
    {
        // The delegate may throw MissingRightException here, and the created note is returned
        // unwrapped.
        return fDelegate.createNote();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Note generateNote() throws MissingRightException
    {
        return fDelegate.generateNote();
    }


    /**
     * {@inheritDoc}
     */
    public List<? extends Note> getDeletedNotes()
    {
        return fDelegate.getDeletedNotes();
    }


    /**
     * {@inheritDoc}
     */
    public List<? extends Note> getNotes()
    {
        return fDelegate.getNotes();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteRecursive() throws MissingRightException
    {
        // Recursive deletion runs in the delegate. isDeletePossible below also asks the delegate,
        // so the proxy makes no separate decision.
        fDelegate.deleteRecursive();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeletePossible()
    {
        return fDelegate.isDeletePossible();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends DocumentPart> getChildren(DocumentChapter documentChapter)
    {
        // The chapter argument is passed through unchanged and is not unwrapped if it is itself a
        // proxy.
        return fDelegate.getChildren(documentChapter);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasChildren(DocumentChapter documentChapter)
    {
        return fDelegate.hasChildren(documentChapter);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getPositionInDocument(DocumentPart documentPart)
    {
        // This variant answers for another part via the delegate; the no-argument
        // getPositionInDocument above gives this document's own position.
        return fDelegate.getPositionInDocument(documentPart);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getPositionInParentChapter(DocumentPart documentPart)
    {
        return fDelegate.getPositionInParentChapter(documentPart);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getChapter(DocumentChapter documentChapter)
    {
        return fDelegate.getChapter(documentChapter);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<Integer> getChapterNumbering(DocumentChapter documentChapter)
    {
        return fDelegate.getChapterNumbering(documentChapter);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int getChapterLevel(DocumentChapter documentChapter)
    {
        return fDelegate.getChapterLevel(documentChapter);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public TestDefinitionChapter getParent(DocumentPart documentPart)
    {
        return fDelegate.getParent(documentPart);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends TestDefinitionChapter> getParentPath(DocumentPart documentPart)
    {
        return fDelegate.getParentPath(documentPart);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends TestDefinitionChapter> getSubChapter(DocumentChapter documentChapter)
    {
        return fDelegate.getSubChapter(documentChapter);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends Attribute> getOwnAttributeList()
    {
        return fDelegate.getOwnAttributeList();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setVersionComment(String versionComment) throws IllegalStateException, IllegalArgumentException
    {
        // The declared IllegalStateException and IllegalArgumentException can only come from the
        // delegate; the proxy runs no state check before forwarding.
        fDelegate.setVersionComment(versionComment);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long getElementId()
    {
        // The ids are the delegate's, so a proxy and its delegate report the same element, project
        // and version ids.
        return fDelegate.getElementId();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long getProjectId()
    {
        return fDelegate.getProjectId();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Long getVersionId()
    {
        // The boxed Long return type lets a null from the delegate pass through unchanged.
        return fDelegate.getVersionId();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public VersionedAttribute getVersionedAttribute(String name)
    {
        // Versioned attributes, like plain ones, are read and written only in the delegate.
        return fDelegate.getVersionedAttribute(name);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void removeVersionedAttribute(String name)
    {
        fDelegate.removeVersionedAttribute(name);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public VersionedAttribute createVersionedAttribute(AttributeType type, String name)
    {
        return fDelegate.createVersionedAttribute(type, name);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<? extends VersionedAttribute> getVersionedAttributes()
    {
        return fDelegate.getVersionedAttributes();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasVersionedAttributeNamed(String name)
    {
        return fDelegate.hasVersionedAttributeNamed(name);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AttachedFileHierarchy getAttachedFiles()
    {
        return fDelegate.getAttachedFiles();
    }


	/**
	 * The last four overrides also forward, so the definition providers and change flags reflect
	 * the wrapped document.
	 */
	@Override
	public AttributeDefinitionProvider getAttributeDefinitionProvider() {
		return fDelegate.getAttributeDefinitionProvider();
	}


	@Override
	public AttributeDefinitionProvider getVersionedAttributeDefinitionProvider() {
		return fDelegate.getVersionedAttributeDefinitionProvider();
	}


	@Override
	public boolean hasVersionDrivingChanges() {
		// The proxy tracks no edits itself, so this flag and hasOnlyAttributesChanges report only
		// the changes the delegate has recorded.
		return fDelegate.hasVersionDrivingChanges();
	}


	@Override
	public boolean hasOnlyAttributesChanges() {
		return fDelegate.hasOnlyAttributesChanges();
	}


}
