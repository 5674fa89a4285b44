/*
 * Declares what a caller can do with a chapter of a test definition tree: create child parts, read
 * its place and numbering, move and reorder it, commit it, walk its versions, and read or change
 * plain and versioned attributes. It combines DocumentChapter, Version and NoteProvider, and
 * narrows several return types to test definition types. List results use wildcard types, so
 * callers can read them but cannot add non-null elements through these references.
 */
package com.obbebex.ite.testdefinition.api;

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
import com.obbebex.ite.note.api.NoteProvider;
import java.util.Iterator;
import java.util.List;

/**
 * A chapter of a test definition document: holds sub-chapters and test definitions.
 */
public interface TestDefinitionChapter extends DocumentChapter, Version, NoteProvider
{
    /**
     * Both checked exceptions are declared, so every caller must handle or rethrow them.
     */
    void commitChanges(String commitComment, boolean major) throws UncommitedLinkTargetException, MissingRightException;
    /**
     * Each create method returns the new part typed by its kind, so callers need no cast.
     */
    TestDefinitionChapter createDocumentChapter();
    DocumentText createDocumentText();
    FormatedDocumentText createFormatedDocumentText();
    TestDefinition createTestDefinition();
    void delete();
    List<? extends VersionMetaData> getAllVersionMetaData();
    String getChapter();
    int getChapterLevel();
    List<Integer> getChapterNumbering();
    List<? extends DocumentPart> getChilds();
    TestDefinitionDocument getDocument();
    int getDocumentPartId();
    /**
     * Returns the general Version type here; TestDefinitionDocument narrows it to
     * TestDefinitionDocument.
     */
    Version getLatestVersion();
    VersionNumber getLatestVersionNumber();
    String getName();
    /**
     * getNextVersion, getPreviousVersion and getVersion return TestDefinitionChapter, so callers
     * need no cast when walking versions.
     */
    TestDefinitionChapter getNextVersion();
    TestDefinitionChapter getParent();
    List<? extends TestDefinitionChapter> getParentPath();
    int getPositionInDocument();
    int getPositionInParentChapter();
    TestDefinitionChapter getPreviousVersion();
    List<? extends TestDefinitionChapter> getSubChapters();
    List<? extends TestDefinition> getTestDefinitions();
    String getTitle();
    TestDefinitionChapter getVersion(VersionNumber versionNumber);
    VersioningState getVersioningState();
    VersionMetaData getVersionMetaData();
    VersionNumber getVersionNumber();
    boolean hasChilds();
    boolean hasUncommitedChanges();
    boolean isLatestVersion();
    boolean isLeaf();
    /**
     * moveTo declares IllegalMoveException, while moveToPositionInParentChapter declares no
     * exception.
     */
    void moveTo(DocumentChapter documentChapter) throws IllegalMoveException;
    void moveToPositionInParentChapter(int position);
    /**
     * Callers of setDocumentPartId must be ready for DuplicateIdException.
     */
    void setDocumentPartId(int documentId) throws DuplicateIdException;
    void setOrder(List<? extends DocumentPart> newOrder);
    void setTitle(String title);
    void solveConflict();
    void updateFromServer();
    Attribute createAttribute(AttributeType type, String name);
    Attribute getAttribute(String name);
    Iterator<? extends Attribute> getAttributeIterator();
    List<? extends Attribute> getAttributeList();
    Object getAttributeValue(String name);
    void removeAttribute(String name);
    /**
     * setAttributeValue returns an Object, unlike the void setters, so each set hands a value back
     * to the caller.
     */
    Object setAttributeValue(String name, Object value);
    VersionMetaData getFirstVersionMetaData();
    VersionMetaData getLatestVersionMetaData();
    List<? extends Attribute> getOwnAttributeList();
    long getElementId();
    long getProjectId();
    Long getVersionId();
    VersionedAttribute getVersionedAttribute(String name);
    void removeVersionedAttribute(String name);
    /**
     * Versioned attributes have their own type and their own create, get, remove and list methods,
     * separate from the plain attributes.
     */
    VersionedAttribute createVersionedAttribute(AttributeType type, String name);
    List<? extends VersionedAttribute> getVersionedAttributes();
    boolean hasVersionedAttributeNamed(String name);
    boolean hasVersionDrivingChanges();
    boolean hasOnlyAttributesChanges();
}
