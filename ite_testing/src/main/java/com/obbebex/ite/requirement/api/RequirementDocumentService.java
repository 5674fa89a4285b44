package com.obbebex.ite.requirement.api;

import com.obbebex.ite.model.project.api.Project;
import java.util.List;

/**
 * Creates and lists the requirement documents of a project.
 */
public interface RequirementDocumentService
{
    /**
     * The new document is added to the project's store at once.
     */
    RequirementDocument createRequirementDocument(Project project);
    /**
     * The implementation returns a new list, so adding to or removing from it leaves the store
     * unchanged.
     */
    List<RequirementDocument> getRequirementDocuments(Project project);
}
