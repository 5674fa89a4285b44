/*
 * Declares the operations on a whole test definition tree, whose root is itself a chapter because
 * the type extends TestDefinitionChapter. On top of the chapter operations it adds locking,
 * several commit variants, refreshes from a server, document-wide lookups by part id, metadata,
 * and alias and description settings. It also offers variants of the chapter queries that take the
 * chapter or part as an argument.
 */
package com.obbebex.ite.testdefinition.api;

import com.obbebex.ite.model.common.api.attributes.definitions.AttributeDefinitionProvider;
import com.obbebex.ite.model.common.api.document.CommitConflictCallback;
import com.obbebex.ite.model.common.api.document.Document;
import com.obbebex.ite.model.common.api.document.DocumentChapter;
import com.obbebex.ite.model.common.api.document.DocumentIterator;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.common.api.document.StructureChangesCallback;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.exception.UncommitedLinkTargetException;
import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.user.api.User;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The root chapter of a test definition tree, versioned, locked and committed as a whole.
 */
public interface TestDefinitionDocument extends Document, TestDefinitionChapter
{
    /**
     * breakLock, lock and unlock all declare MissingRightException, so every lock change must
     * handle it.
     */
    void breakLock() throws MissingRightException;
    /**
     * The commit variants differ in scope: all changes, only structure, or an explicit list of
     * parts. The two wider ones also take an Eclipse IProgressMonitor and a
     * CommitConflictCallback.
     */
    void commitAllDocumentChanges(String commitComment, boolean major, boolean commitModifiedVersion, IProgressMonitor monitor, CommitConflictCallback conflictCallback) throws UncommitedLinkTargetException, MissingRightException;
    void commitDocumentStructureChanges(String commitComment, boolean major) throws MissingRightException;
    void commitSomeDocumentChanges(List<DocumentPart> partsToCommit, String commitComment, boolean major, IProgressMonitor monitor, CommitConflictCallback conflictCallback) throws UncommitedLinkTargetException, MissingRightException;
    void forceUpdateDocumentFromServer();
    String getAlias();
    String getDescription();
    DocumentIterator getDocumentIterator();
    DocumentIterator getDocumentIterator(int positionInDocument);
    DocumentPart getDocumentPart(int documentId);
    /**
     * Part ids come back as a Set, while getTestDefinitionIds returns a List.
     */
    Set<Integer> getDocumentPartIds();
    /**
     * Narrows getLatestVersion to TestDefinitionDocument, so callers get the document type
     * directly.
     */
    TestDefinitionDocument getLatestVersion();
    String getLockReason();
    /**
     * Metadata is a String-to-String map, read whole here and changed one key at a time through
     * putMetaData and removeMetaData.
     */
    Map<String, String> getMetaData();
    Project getProject();
    TestDefinition getTestDefinition(int id);
    List<Integer> getTestDefinitionIds();
    String getUserNameWhoLocked();
    User getUserWhoLocked();
    boolean hasDocumentStructureChanges();
    boolean isLocked();
    boolean isOnlyImportingAllowed();
    boolean isOnlyOneProcedureAllowed();
    void lock(String reason) throws MissingRightException;
    void putMetaData(String key, String value);
    void refreshDocumentFromServer(StructureChangesCallback structureCallback);
    void removeMetaData(String key);
    void resetDocumentIdCounter();
    void setAlias(String alias);
    void setDescription(String description);
    void setOnlyImportingAllowed(boolean onlyImport);
    void setOnlyOneProcedureAllowed(boolean onlyOne);
    void unlock() throws MissingRightException;
    void deleteRecursive() throws MissingRightException;
    boolean isDeletePossible();
    /**
     * These methods mirror the chapter's own queries, such as getChilds and getParent, but take
     * the chapter or part as a parameter.
     */
    List<? extends DocumentPart> getChildren(DocumentChapter documentChapter);
    boolean hasChildren(DocumentChapter documentChapter);
    int getPositionInDocument(DocumentPart documentPart);
    int getPositionInParentChapter(DocumentPart documentPart);
    String getChapter(DocumentChapter documentChapter);
    List<Integer> getChapterNumbering(DocumentChapter documentChapter);
    int getChapterLevel(DocumentChapter documentChapter);
    TestDefinitionChapter getParent(DocumentPart documentPart);
    List<? extends TestDefinitionChapter> getParentPath(DocumentPart documentPart);
    List<? extends TestDefinitionChapter> getSubChapter(DocumentChapter documentChapter);
    /**
     * IllegalStateException and IllegalArgumentException are unchecked, so declaring them only
     * informs callers, and the compiler does not require handling.
     */
    void setVersionComment(String versionComment) throws IllegalStateException, IllegalArgumentException;
    AttachedFileHierarchy getAttachedFiles();
    AttributeDefinitionProvider getAttributeDefinitionProvider();
    AttributeDefinitionProvider getVersionedAttributeDefinitionProvider();
}
