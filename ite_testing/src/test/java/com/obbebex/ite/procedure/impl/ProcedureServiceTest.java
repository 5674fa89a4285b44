/*
 * Checks the procedure service against real projects built in a temporary folder. A procedure
 * saved for a definition is found again after a restart and points back at the reloaded
 * definition. A requirement linked from a definition, a procedure and a reference item finds each
 * of them, and finds nothing for the procedure once that link is removed. Deleting a test
 * definition recursively removes its procedures and their test runs from the store.
 */
package com.obbebex.ite.procedure.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbebex.ite.importer.impl.MessageSupport;
import com.obbebex.ite.importer.impl.requirement.RequirementImportHandlerImpl;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureService;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.impl.RequirementDocumentServiceImpl;
import com.obbebex.ite.rig.impl.RigServiceImpl;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocumentService;
import com.obbebex.ite.testdefinition.impl.Projects;
import com.obbebex.ite.testdefinition.impl.TestDefinitionDocumentServiceImpl;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcedureServiceTest
{
    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final TestDefinitionDocumentService documents = new TestDefinitionDocumentServiceImpl();
    private final ProcedureService service = new ProcedureServiceImpl();

    @Test
    public void procedureCreatedForATestDefinitionIsFoundAgainAfterRestart() throws Exception
    {
        Project project = Projects.create(workspace, "p");
        TestDefinitionDocument document = documents.createTestDefinitionDocument(project);
        TestDefinition definition = document.createTestDefinition();
        // The document is committed before the procedure is created, so that the definition can be
        // found again after the restart.
        document.commitAllDocumentChanges("created", false, false, null, null);
        Procedure procedure = service.createProcedure(definition);
        procedure.setProcedureText("test object");
        // The procedure is committed separately from the document.
        procedure.commitChanges("created", false);

        // After the restart, the definition and the procedure are read again through the services.
        Projects.restart();

        TestDefinition found = documents.getTestDefinitionDocuments(project).get(0).getTestDefinitions().get(0);
        Procedure again = service.getLatestProcedureVersions(found).get(0);
        // The procedure's name is expected to be its procedure text.
        assertEquals("test object", again.getName());
        // Equality holds across the restart: the reloaded procedure points at the reloaded
        // definition.
        assertEquals(found, again.getTestDefinition());
    }

    @Test
    public void linkedElementsAreFoundByTheirRequirement() throws Exception
    {
        Project project = Projects.create(workspace, "p");
        TestDefinition definition = documents.createTestDefinitionDocument(project).createTestDefinition();
        Procedure procedure = service.createProcedure(definition);
        ReferenceItem item = procedure.createReferenceItem();
        RequirementImportHandlerImpl handler = new RequirementImportHandlerImpl(null, project, "file", new MessageSupport());
        handler.beginElement(new RequirementDocumentServiceImpl().createRequirementDocument(project), -1);
        Requirement linked = handler.addRequirement(1, null, 1, "linked", "text", null, null, -1);
        // The second requirement is never linked, which lets the test check that an unlinked
        // requirement finds no procedures.
        Requirement other = handler.addRequirement(2, null, 1, "other", "text", null, null, -1);
        handler.endElement(-1);
        // The same requirement is linked from three levels, and each lookup below must return only
        // the element of its own kind.
        definition.getRequirementLinking().link(linked);
        procedure.getRequirementLinking().link(linked);
        item.getRequirementLinking().link(linked);

        // getLinkedTestDefinitions scans the documents in the requirement's store, so the
        // definition is found even though nothing was committed in this test.
        assertEquals(Arrays.asList(definition), documents.getLinkedTestDefinitions(linked));
        assertEquals(Arrays.asList(procedure), service.getLinkedProcedures(linked, false));
        assertEquals(Arrays.asList(item), service.getLinkedReferenceItems(linked, false));
        assertTrue(service.getLinkedProcedures(other, false).isEmpty());

        // Only the procedure's link is removed; the definition and item links stay in place.
        procedure.getRequirementLinking().unlink(linked);
        assertTrue(service.getLinkedProcedures(linked, false).isEmpty());
    }

    @Test
    public void deletingATestDefinitionDeletesItsProceduresAndRuns() throws Exception
    {
        TestDefinition definition = documents.createTestDefinitionDocument(Projects.create(workspace, "p")).createTestDefinition();
        Procedure procedure = service.createProcedure(definition);
        // A run under the procedure lets the test check that deletion reaches test runs as well.
        new RigServiceImpl().createRigTestRun(procedure, null);
        // deleteRecursive deletes the matching procedures from the store first and then the
        // definition.
        definition.deleteRecursive();
        assertTrue(service.getLatestProcedureVersions(definition).isEmpty());
        // The deleted procedure object is still used to reach the shared store, whose run list
        // must now be empty.
        assertTrue(((ProcedureImpl)procedure).getStore().getTestRuns().isEmpty());
    }
}
