package com.obbebex.ite.requirement.api;

import com.obbebex.ite.model.common.api.document.Document;
import com.obbebex.ite.model.common.api.versionedattributes.VersionedAttributeProvider;
import com.obbebex.ite.model.project.api.Project;
import java.util.List;

/**
 * A requirement document of a project: chapters, requirements and infos, each requirement found by its id.
 */
public interface RequirementDocument extends Document, VersionedAttributeProvider
{
    String getTitle();
    void setTitle(String title);
    String getAlias();
    void setAlias(String alias);
    void setDescription(String description);
    Project getProject();
    List<Integer> getRequirementIds();
    /**
     * Returns null when no requirement has this id.
     */
    Requirement getRequirement(int requirementId);
    /**
     * Returns null when nothing matches. The argument must not be null, because the implementation
     * calls equals on it.
     */
    Requirement getRequirement(String stringIdentifier);
}
