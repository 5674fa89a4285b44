/*
 * Declares what a requirement offers: its place and ids in the owning document, its content, its
 * links to test means and other requirements, and navigation between its versions.
 */
package com.obbebex.ite.requirement.api;

import com.obbebex.ite.model.common.api.attributes.AttributeProvider;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttributeProvider;
import com.obbebex.ite.model.common.api.versioning.Version;
import com.obbebex.ite.model.common.api.versioning.VersionMetaData;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import java.util.List;
import java.util.Set;

/**
 * A requirement: a versioned part of a requirement document.
 */
public interface Requirement extends DocumentPart, Version, AttributeProvider, VersionedAttributeProvider
{
    RequirementDocument getDocument();
    /**
     * A number in the document, separate from the optional string identifier; RequirementHelper
     * shows the string identifier when it is non-null and this number otherwise.
     */
    int getRequirementId();
    String getStringIdentifier();
    /**
     * A boxed Integer, so callers must allow for null.
     */
    Integer getRequirementIssue();
    String getShortDescription();
    String getRequirementText();
    String getText();
    int getPositionInDocument();
    boolean isDeleted();
    boolean hasUncommitedChanges();
    RequirementTestMeanLinking getTestMeanLinking();
    void link(Requirement requirement) throws MissingRightException;
    VersionNumber getVersionNumber();
    List<? extends VersionMetaData> getAllVersionMetaData();
    Set<VersionNumber> getSemanticEqualsVersionNumbers();
    boolean isLatestVersion();
    Requirement getLatestVersion();
    Requirement getPreviousVersion();
    Requirement getVersion(VersionNumber versionNumber);
}
