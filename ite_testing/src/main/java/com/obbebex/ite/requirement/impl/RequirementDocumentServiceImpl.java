/*
 * Creates requirement documents in a project's store and lists them, with Store.of(project)
 * locating that store on each call.
 */
package com.obbebex.ite.requirement.impl;

import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementDocumentService;
import com.obbebex.ite.testdefinition.impl.Store;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the requirement documents of each project in the project's store.
 */
public class RequirementDocumentServiceImpl implements RequirementDocumentService
{
    public RequirementDocument createRequirementDocument(Project project)
    {
        Store store = Store.of(project);
        RequirementDocumentImpl document = new RequirementDocumentImpl(store);
        // Adding the document to the store's list is what makes it appear in
        // getRequirementDocuments.
        store.getRequirementDocuments().add(document);
        return document;
    }

    public List<RequirementDocument> getRequirementDocuments(Project project)
    {
        // Returns a copy, so callers that change the list do not change the store's own list.
        return new ArrayList<RequirementDocument>(Store.of(project).getRequirementDocuments());
    }
}
