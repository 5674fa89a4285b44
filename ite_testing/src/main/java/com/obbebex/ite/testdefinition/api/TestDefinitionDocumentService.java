/*
 * Declares the project-wide entry points for test definition documents. Deleting one can fail with
 * MissingRightException. getLinkedTestDefinitions goes the other way, from a requirement back to
 * the test definitions linked to it.
 */
package com.obbebex.ite.testdefinition.api;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.requirement.api.Requirement;
import java.util.List;

/**
 * Creates, lists and deletes the test definition documents of a project.
 */
public interface TestDefinitionDocumentService
{
    TestDefinitionDocument createTestDefinitionDocument(Project project);
    List<? extends TestDefinitionDocument> getTestDefinitionDocuments(Project project);
    void deleteTestDefinitionDocument(TestDefinitionDocument document) throws MissingRightException;
    /**
     * Finds the test definitions whose requirement links include the given requirement.
     */
    List<? extends TestDefinition> getLinkedTestDefinitions(Requirement requirement);
}
