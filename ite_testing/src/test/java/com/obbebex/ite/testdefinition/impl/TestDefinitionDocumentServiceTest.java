/*
 * Exercises the test definition document service on real local projects that Projects.create
 * builds in a temporary folder. Several tests call Projects.restart, which closes all open stores,
 * so any reads after it must come from what was persisted. The tests cover listing after a
 * restart, tracking of structure changes, deletion, chapter numbering and moves, unique part ids,
 * and version numbering on commits.
 */
package com.obbebex.ite.testdefinition.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbebex.ite.model.common.api.document.DuplicateIdException;
import com.obbebex.ite.model.common.api.document.IllegalMoveException;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocumentService;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestDefinitionDocumentServiceTest
{
    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    /**
     * Built directly rather than looked up. JUnit 4 makes a new test instance for each test
     * method, so each test gets its own service.
     */
    private final TestDefinitionDocumentService service = new TestDefinitionDocumentServiceImpl();

    @Test
    public void committedDocumentIsListedWithItsTreeAfterRestart() throws Exception
    {
        Project project = Projects.create(workspace, "p");
        TestDefinitionDocument document = service.createTestDefinitionDocument(project);
        document.setTitle("Doc");
        TestDefinitionChapter folder = document.createDocumentChapter();
        folder.setTitle("Folder");
        folder.createTestDefinition().setDescription("Module");
        // Only this document is committed. The second document below stays uncommitted, so the
        // restart can show that it is not listed.
        document.commitAllDocumentChanges("created", false, false, null, null);
        TestDefinitionDocument uncommitted = service.createTestDefinitionDocument(project);
        uncommitted.setTitle("Not committed");

        // Closes every open store, so the listing below has to be rebuilt from persisted data and
        // not from the objects in memory.
        Projects.restart();

        List<? extends TestDefinitionDocument> documents = service.getTestDefinitionDocuments(project);
        // Exactly one document is expected: the uncommitted one is lost on restart.
        assertEquals(1, documents.size());
        // The title set with setTitle is read back as the name. For the test definition, the name
        // is expected to come from its description.
        assertEquals("Doc", documents.get(0).getName());
        TestDefinitionChapter chapter = documents.get(0).getSubChapters().get(0);
        assertEquals("Folder", chapter.getName());
        assertEquals("Module", chapter.getTestDefinitions().get(0).getName());
    }

    @Test
    public void partAddedBelowACommittedChapterIsAStructureChange() throws Exception
    {
        TestDefinitionDocument document = service.createTestDefinitionDocument(Projects.create(workspace, "p"));
        TestDefinitionChapter folder = document.createDocumentChapter();
        document.commitAllDocumentChanges("created", false, false, null, null);
        // Right after a commit, no structure changes are pending. Adding a part under an already
        // committed chapter must then count as one, even though the document itself was not
        // touched.
        assertTrue(!document.hasDocumentStructureChanges());
        folder.createTestDefinition();
        assertTrue(document.hasDocumentStructureChanges());
    }

    @Test
    public void deletedDocumentIsNoLongerListed() throws Exception
    {
        Project project = Projects.create(workspace, "p");
        TestDefinitionDocument document = service.createTestDefinitionDocument(project);
        document.commitAllDocumentChanges("created", false, false, null, null);
        service.deleteTestDefinitionDocument(document);
        // Restarting after the delete makes the empty listing reflect the persisted state rather
        // than memory.
        Projects.restart();
        assertTrue(service.getTestDefinitionDocuments(project).isEmpty());
    }

    @Test
    public void chaptersAreNumberedAndMovedWithinTheDocument() throws Exception
    {
        TestDefinitionDocument document = service.createTestDefinitionDocument(Projects.create(workspace, "p"));
        TestDefinitionChapter first = document.createDocumentChapter();
        // A test definition between the chapters takes no chapter number, so the second chapter is
        // still 2 and its child is 2.1.
        document.createTestDefinition();
        TestDefinitionChapter second = document.createDocumentChapter();
        TestDefinitionChapter inner = second.createDocumentChapter();
        assertEquals("2.1", inner.getChapter());

        // Once first leaves the document, second becomes chapter 1 and inner becomes 1.1. First is
        // inner's only child, so it is numbered 1.1.1.
        first.moveTo(inner);
        assertEquals("1.1.1", first.getChapter());
        // The parent path runs from the document down to the direct parent.
        assertEquals(Arrays.asList(document, second, inner), first.getParentPath());
        try
        {
            // second is an ancestor of inner, so this move would put a chapter inside itself. It
            // must throw IllegalMoveException.
            second.moveTo(inner);
            fail("a chapter cannot move into its own sub-chapter");
        }
        catch(IllegalMoveException e)
        {
            // expected
        }
    }

    @Test
    public void partIdsStayUniqueInTheDocument() throws Exception
    {
        TestDefinitionDocument document = service.createTestDefinitionDocument(Projects.create(workspace, "p"));
        TestDefinition a = document.createTestDefinition();
        TestDefinition b = document.createTestDefinition();
        // b keeps whatever id it was given at creation.
        a.setTestDefinitionId(7);
        assertEquals(a, document.getTestDefinition(7));
        try
        {
            b.setTestDefinitionId(7);
            fail("the id is taken");
        }
        catch(DuplicateIdException e)
        {
            // The rejected assignment must leave b's earlier id in place. The id list is expected
            // in creation order, with a first.
            assertEquals(Arrays.asList(7, b.getTestDefinitionId()), document.getTestDefinitionIds());
        }
    }

    @Test
    public void commitsNumberTheVersions() throws Exception
    {
        TestDefinition definition = service.createTestDefinitionDocument(Projects.create(workspace, "p")).createTestDefinition();
        definition.commitChanges("first", false);
        assertEquals("1.0", definition.getVersionNumber().toString());
        // With no changes, the commit keeps version 1.0, even with the true flag that the later
        // "major" commit uses to reach 2.0.
        definition.commitChanges("unchanged", true);
        assertEquals("1.0", definition.getVersionNumber().toString());
        definition.setText("changed");
        assertTrue(definition.hasUncommitedChanges());
        definition.commitChanges("minor", false);
        definition.setText("changed again");
        definition.commitChanges("major", true);
        assertEquals("2.0", definition.getVersionNumber().toString());
        // Three versions are expected: first, minor and major. The unchanged commit records none.
        assertEquals(3, definition.getAllVersionMetaData().size());
    }
}
