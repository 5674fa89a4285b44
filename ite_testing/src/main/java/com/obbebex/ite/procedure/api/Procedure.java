/*
 * Declares everything a caller can do with a procedure. This covers its text, language, type,
 * state and test mean, the test definition it belongs to, and versioning by number, metadata and
 * semantic equality between versions. It also covers named attributes, reference items,
 * requirement links and deletion. By extending IdProvider, Version and NoteProvider, a procedure
 * also carries an id and notes. Several operations declare MissingRightException, so callers of
 * those must handle a lacking right.
 */
package com.obbebex.ite.procedure.api;

import com.obbebex.ite.model.common.api.attributes.Attribute;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.document.VersioningState;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.service.IdProvider;
import com.obbebex.ite.model.common.api.exception.UncommitedLinkTargetException;
import com.obbebex.ite.model.common.api.versioning.Version;
import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.note.api.NoteProvider;
import com.obbebex.ite.testdefinition.api.State;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testmeans.api.TestMean;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A procedure: how a test definition is carried out, versioned with it.
 */
public interface Procedure extends IdProvider, Version, NoteProvider
{
    /**
     * Throws UncommitedLinkTargetException as well as MissingRightException, so callers handle
     * both outcomes of a commit.
     */
    void commitChanges(String commitComment, boolean major) throws UncommitedLinkTargetException, MissingRightException;
    void delete();
    List<? extends VersionMetaData> getAllVersionMetaData();
    Procedure getLatestVersion();
    VersionNumber getLatestVersionNumber();
    String getName();
    Procedure getNextVersion();
    Procedure getPreviousVersion();
    String getProcedureLanguage();
    String getProcedureText();
    ProcedureType getProcedureType();
    /**
     * getSemanticEqualsVersionNumbers, isSemanticEqual, setSemanticEqual and unsetSemanticEqual
     * work together on the set of version numbers marked as semantically equal; setSemanticEqual
     * returns a set of numbers.
     */
    Set<VersionNumber> getSemanticEqualsVersionNumbers();
    State getState();
    TestDefinition getTestDefinition();
    TestMean getTestMean();
    Procedure getVersion(VersionNumber versionNumber);
    VersioningState getVersioningState();
    VersionMetaData getVersionMetaData();
    VersionNumber getVersionNumber();
    boolean hasUncommitedChanges();
    boolean isLatestVersion();
    boolean isSemanticEqual(VersionNumber secondVersionNumber);
    boolean isSuspicious();
    void setProcedureLanguage(String language);
    void setProcedureText(String text);
    void setProcedureType(ProcedureType type);
    Set<VersionNumber> setSemanticEqual(VersionNumber secondVersionNumber) throws MissingRightException;
    void setState(State state);
    void setTestMean(TestMean testMean);
    void solveConflict();
    void unsetSemanticEqual() throws MissingRightException;
    void updateFromServer();
    void updateTestDefinition(TestDefinition testDefinition);
    /**
     * The attribute members address attributes by name, and setAttributeValue returns an Object as
     * its result.
     */
    Attribute createAttribute(AttributeType type, String name);
    Attribute getAttribute(String name);
    Iterator<? extends Attribute> getAttributeIterator();
    List<? extends Attribute> getAttributeList();
    Object getAttributeValue(String name);
    void removeAttribute(String name);
    Object setAttributeValue(String name, Object value);
    boolean isDeletePossible();
    VersionMetaData getFirstVersionMetaData();
    VersionMetaData getLatestVersionMetaData();
    ReferenceItem createReferenceItem();
    List<? extends ReferenceItem> getReferenceItems();
    ProcedureRequirementLinking getRequirementLinking();
    void deleteRecursive() throws MissingRightException;
    /**
     * IllegalStateException is unchecked, so listing it here only documents that it can be thrown.
     */
    void updateAllLinks() throws MissingRightException, IllegalStateException;
    boolean hasUserProcedureManagerRole();
    boolean hasVersioningDrivingChanges();
    List<? extends Attribute> getOwnAttributeList();
    boolean isDeleted();
    /**
     * getVersionId returns a boxed Long, while the element and project ids are primitive longs.
     */
    Long getVersionId();
    long getElementId();
    long getProjectId();
}
