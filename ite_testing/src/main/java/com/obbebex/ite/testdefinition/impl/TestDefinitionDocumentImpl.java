/*
 * Acts as the root chapter of a test definition document and adds what belongs to the whole
 * document: document-wide commits, alias, description, lock, import and procedure options,
 * metadata, attached files and iteration over its parts. Its tree methods work through
 * getAllParts, which lists the document first and then every part below it in document order. Part
 * ids and lookups leave the root out, because findPart only matches parts with a parent. Commits
 * write the shared store once after committing the chosen parts; lock changes stay in memory until
 * the next save.
 */
package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.common.api.document.CommitConflictCallback;
import com.obbebex.ite.model.common.api.document.DocumentChapter;
import com.obbebex.ite.model.common.api.document.DocumentIterator;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.common.api.document.StructureChangesCallback;
import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.common.impl.FolderAttachedFiles;
import com.obbebex.ite.model.user.api.User;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A test definition document: the root chapter, committed, locked and numbered as a whole.
 */
public class TestDefinitionDocumentImpl extends TestDefinitionChapterImpl implements TestDefinitionDocument
{
    private static final long serialVersionUID = 1L;

    private String alias = "";
    private String description = "";
    /**
     * lockedBy decides whether the document is locked; lockReason only describes it.
     */
    private String lockReason;
    private String lockedBy;
    private String versionComment;
    private boolean onlyImportingAllowed;
    private boolean onlyOneProcedureAllowed;
    /**
     * LinkedHashMap keeps keys in insertion order. Putting an existing key again replaces its
     * value in place.
     */
    private final Map<String, String> metaData = new LinkedHashMap<String, String>();

    public TestDefinitionDocumentImpl(Store store)
    {
        // A null parent makes this the root: it gets no document part id and joins no parent's
        // children.
        super(store, null);
    }

    public void commitAllDocumentChanges(String commitComment, boolean major, boolean commitModifiedVersion,
            IProgressMonitor monitor, CommitConflictCallback conflictCallback)
    {
        // Commits every part in the tree with the same major flag, then writes the store once.
        commitTree(major);
        store.save();
    }

    public void commitSomeDocumentChanges(List<DocumentPart> partsToCommit, String commitComment, boolean major,
            IProgressMonitor monitor, CommitConflictCallback conflictCallback)
    {
        // Commits only the listed parts, and each must be a Part of this implementation. Other
        // parts keep their changed state, so hasDocumentStructureChanges may stay true.
        for(DocumentPart part : partsToCommit)
        {
            ((Part)part).commit(major);
        }
        store.save();
    }

    public void commitDocumentStructureChanges(String commitComment, boolean major)
    {
        // Commits the document element alone; its chapters and test definitions keep their own
        // changed state.
        commitChanges(commitComment, major);
    }

    /** True while any part of the document, a newly added one among them, is not committed. */
    public boolean hasDocumentStructureChanges()
    {
        // A part that was added but never committed still has its initial changed flag, so it
        // counts here.
        for(Part part : getAllParts())
        {
            if(part.hasUncommitedChanges())
            {
                return true;
            }
        }
        return false;
    }

    public void refreshDocumentFromServer(StructureChangesCallback structureCallback)
    {
    }

    public void forceUpdateDocumentFromServer()
    {
    }

    @Override
    protected void removeFromStore()
    {
        // Takes the document out of the store's document list; Element.delete then writes the
        // store.
        store.getDocuments().remove(this);
    }

    public String getAlias()
    {
        return alias;
    }

    public void setAlias(String alias)
    {
        this.alias = alias;
        changed();
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
        changed();
    }

    public void setVersionComment(String versionComment)
    {
        // Does not mark the document changed, so it does not cause a new version.
        this.versionComment = versionComment;
    }

    public void lock(String reason)
    {
        lockReason = reason;
        // The locker is the user name from the JVM system property. If that property is not set,
        // the document stays unlocked. Locking neither marks the document changed nor saves it.
        lockedBy = System.getProperty("user.name");
    }

    public void unlock()
    {
        lockReason = null;
        lockedBy = null;
    }

    public void breakLock()
    {
        // The same as unlock: the lock is cleared whoever holds it.
        unlock();
    }

    public boolean isLocked()
    {
        return lockedBy != null;
    }

    public String getLockReason()
    {
        return lockReason;
    }

    public String getUserNameWhoLocked()
    {
        return lockedBy;
    }

    public User getUserWhoLocked()
    {
        final String name = lockedBy;
        // Builds a new User object on each call that carries only the stored name.
        return name == null ? null : new User()
        {
            public String getName()
            {
                return name;
            }
        };
    }

    public boolean isOnlyImportingAllowed()
    {
        return onlyImportingAllowed;
    }

    public void setOnlyImportingAllowed(boolean onlyImport)
    {
        onlyImportingAllowed = onlyImport;
        changed();
    }

    public boolean isOnlyOneProcedureAllowed()
    {
        return onlyOneProcedureAllowed;
    }

    public void setOnlyOneProcedureAllowed(boolean onlyOne)
    {
        onlyOneProcedureAllowed = onlyOne;
        changed();
    }

    public Map<String, String> getMetaData()
    {
        // A copy, so callers must use putMetaData or removeMetaData, which also mark the document
        // changed.
        return new LinkedHashMap<String, String>(metaData);
    }

    public void putMetaData(String key, String value)
    {
        metaData.put(key, value);
        changed();
    }

    public void removeMetaData(String key)
    {
        metaData.remove(key);
        changed();
    }

    /** The files attached to the document, kept in files/&lt;id&gt; of the project folder. */
    public AttachedFileHierarchy getAttachedFiles()
    {
        // Points to files/<element id> under the project location and builds a new view on each
        // call.
        return new FolderAttachedFiles(new File(getProject().getProjectLocation(), "files/" + getElementId()));
    }

    public DocumentIterator getDocumentIterator()
    {
        // Starts at position 1, because position 0 in getAllParts is the document itself.
        return getDocumentIterator(1);
    }

    /** Iterates over the parts of the document in document order, from the given position on. */
    public DocumentIterator getDocumentIterator(int positionInDocument)
    {
        final List<Part> parts = getAllParts();
        // A position past the end is clamped to the list size, which gives an empty iterator. For
        // parts [document, chapter A, definition B], position 1 yields A then B, and position 5
        // yields nothing.
        final Iterator<Part> iterator = parts.subList(Math.min(positionInDocument, parts.size()), parts.size()).iterator();
        return new DocumentIterator()
        {
            public boolean hasNext()
            {
                return iterator.hasNext();
            }

            public DocumentPart next()
            {
                return (DocumentPart)iterator.next();
            }
        };
    }

    public DocumentPart getDocumentPart(int documentId)
    {
        // findPart skips parts without a parent, so the document root is never returned here.
        return (DocumentPart)findPart(documentId);
    }

    public Set<Integer> getDocumentPartIds()
    {
        // Kept in document order, with the root left out.
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for(Part part : getAllParts())
        {
            if(part != this)
            {
                ids.add(part.getDocumentPartId());
            }
        }
        return ids;
    }

    public TestDefinition getTestDefinition(int id)
    {
        // Null when no part has the id or when the part with that id is not a test definition.
        Part part = findPart(id);
        return part instanceof TestDefinition ? (TestDefinition)part : null;
    }

    public List<Integer> getTestDefinitionIds()
    {
        List<Integer> ids = new ArrayList<Integer>();
        for(Part part : getAllParts())
        {
            if(part instanceof TestDefinition)
            {
                ids.add(part.getDocumentPartId());
            }
        }
        return ids;
    }

    @Override
    public TestDefinitionDocument getLatestVersion()
    {
        return this;
    }

    public List<? extends DocumentPart> getChildren(DocumentChapter documentChapter)
    {
        // Delegates to the chapter, so the result is the same unmodifiable view Part.getChilds
        // returns.
        return documentChapter.getChilds();
    }

    public boolean hasChildren(DocumentChapter documentChapter)
    {
        return !documentChapter.getChilds().isEmpty();
    }

    public int getPositionInDocument(DocumentPart documentPart)
    {
        return ((Part)documentPart).getPositionInDocument();
    }

    public int getPositionInParentChapter(DocumentPart documentPart)
    {
        return ((Part)documentPart).getPositionInParentChapter();
    }

    public String getChapter(DocumentChapter documentChapter)
    {
        return ((Part)documentChapter).getChapter();
    }

    public List<Integer> getChapterNumbering(DocumentChapter documentChapter)
    {
        return ((Part)documentChapter).getChapterNumbering();
    }

    public int getChapterLevel(DocumentChapter documentChapter)
    {
        return ((Part)documentChapter).getChapterLevel();
    }

    public TestDefinitionChapter getParent(DocumentPart documentPart)
    {
        // Null for the document root; a part whose parent is not a test definition chapter fails
        // the cast.
        return (TestDefinitionChapter)((Part)documentPart).parent;
    }

    public List<? extends TestDefinitionChapter> getParentPath(DocumentPart documentPart)
    {
        return TestDefinitionImpl.pathOf((Part)documentPart);
    }

    public List<? extends TestDefinitionChapter> getSubChapter(DocumentChapter documentChapter)
    {
        // The chapter must be a TestDefinitionChapterImpl, or the cast fails.
        return ((TestDefinitionChapterImpl)documentChapter).getSubChapters();
    }
}
