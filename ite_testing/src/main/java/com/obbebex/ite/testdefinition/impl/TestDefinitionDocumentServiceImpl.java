/*
 * Creates, lists and deletes test definition documents through the Store of each project, and
 * finds the test definitions linked to a requirement. A new document is built on the project's
 * store and added to that store's document list. Both listing and the link search read that same
 * list. Deletion is passed to the document itself, and the link search looks only inside the
 * requirement's own store.
 */
package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocumentService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the test definition documents of each project in the project's store.
 */
public class TestDefinitionDocumentServiceImpl implements TestDefinitionDocumentService
{
    public TestDefinitionDocument createTestDefinitionDocument(Project project)
    {
        Store store = Store.of(project);
        TestDefinitionDocumentImpl document = new TestDefinitionDocumentImpl(store);
        // Adding the document to the store's list is what makes it appear in
        // getTestDefinitionDocuments and getLinkedTestDefinitions; no save is called here.
        store.getDocuments().add(document);
        return document;
    }

    public List<? extends TestDefinitionDocument> getTestDefinitionDocuments(Project project)
    {
        // Callers get a copy of the list, so adding or removing entries leaves the store's list as
        // it is, while the documents in it are shared.
        return new ArrayList<TestDefinitionDocument>(Store.of(project).getDocuments());
    }

    /**
     * The argument must be a TestDefinitionDocumentImpl, or the cast throws ClassCastException.
     */
    public void deleteTestDefinitionDocument(TestDefinitionDocument document)
    {
        ((TestDefinitionDocumentImpl)document).delete();
    }

    /** The test definitions of the requirement's project that link it. */
    public List<? extends TestDefinition> getLinkedTestDefinitions(Requirement requirement)
    {
        List<TestDefinition> result = new ArrayList<TestDefinition>();
        // The requirement must be an Element, and its store, not a project argument, limits the
        // search; results come in document order, then in the order getAllParts yields the parts.
        for(TestDefinitionDocumentImpl document : ((Element)requirement).getStore().getDocuments())
        {
            for(Part part : document.getAllParts())
            {
                // Parts that are not test definitions, such as TextPart instances, are skipped
                // before the linking is asked.
                if(part instanceof TestDefinition && ((TestDefinition)part).getRequirementLinking().isLinked(requirement))
                {
                    result.add((TestDefinition)part);
                }
            }
        }
        return result;
    }
}
