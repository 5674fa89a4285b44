/*
 * Checks that requirement documents survive a round trip. Each document is built in a source
 * project with the import handler, exported to an XML file, imported into a second project through
 * an import job, and then compared with the original. The first test imports the same file twice
 * and expects a single document, with matching ids, chapter nesting, and lookups by textual and
 * numeric id. The second test checks an attribute value and expects that exporting the restored
 * document gives exactly the same file text.
 */
package com.obbebex.ite.importer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obbebex.ite.importer.api.ImportJob;
import com.obbebex.ite.importer.impl.requirement.RequirementImportHandlerImpl;
import com.obbebex.ite.model.common.api.attributes.AttributeType;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.reporting.impl.RequirementExportServiceImpl;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementHelper;
import com.obbebex.ite.requirement.impl.RequirementDocumentServiceImpl;
import com.obbebex.ite.testdefinition.impl.Projects;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RequirementSaveRestoreTest
{
    @Rule
    public TemporaryFolder workspace = new TemporaryFolder();

    private final RequirementDocumentServiceImpl documents = new RequirementDocumentServiceImpl();

    @Test
    public void savedRequirementDocumentIsRestoredOnceIntoAnotherProject() throws Exception
    {
        Project source = Projects.create(workspace, "source");
        // beginElement and endElement bracket the document content, and beginChapter and
        // endChapter nest the requirements added between them inside a chapter.
        RequirementImportHandlerImpl handler = new RequirementImportHandlerImpl(null, source, "file", new MessageSupport());
        RequirementDocument document = documents.createRequirementDocument(source);
        document.setTitle("Spec");
        handler.beginElement(document, -1);
        handler.beginChapter(-1, 10, "Chapter");
        // The assertions below read the first argument as the numeric id 3, the second as the
        // textual id REQ-3, and the third as issue 2; this requirement is placed inside the
        // chapter.
        handler.addRequirement(3, "REQ-3", 2, "short", "the text", "high", null, -1);
        handler.endChapter();
        // The info part and the next requirement are added at document level, because the chapter
        // is already closed.
        handler.addInfo(null, "info", -1);
        // Neither id is given here, and the check further down expects the textual id to be the
        // decimal form of the numeric id the requirement receives.
        handler.addRequirement(null, null, 1, "numbered", "more", null, null, -1);
        handler.endElement(-1);
        File file = workspace.newFile("Spec.xml");
        new RequirementExportServiceImpl().exportRequirementDocument(document, file);

        Project target = Projects.create(workspace, "target");
        // The same file is imported twice, each run must reach 100 percent, and the size check
        // below expects the second run not to add another document.
        for(int i = 0; i < 2; i++)
        {
            ImportJob job = new ImportServiceImpl().createImportJob(target);
            job.addFile(file);
            job.startFileImport();
            job.startCommitImport(false);
            assertEquals(100, job.getImportProgressInPercent());
        }

        List<RequirementDocument> restored = documents.getRequirementDocuments(target);
        assertEquals(1, restored.size());
        // The id lists are compared in order, not as sets.
        assertEquals(document.getRequirementIds(), restored.get(0).getRequirementIds());
        Requirement requirement = restored.get(0).getRequirement("REQ-3");
        assertEquals(Arrays.asList(3, "REQ-3", 2, "the text"), Arrays.asList(requirement.getRequirementId(),
                RequirementHelper.getRequirementId(requirement), requirement.getRequirementIssue(),
                requirement.getRequirementText()));
        // The first child of the restored document must be the chapter, and it must hold only
        // REQ-3; the info part and the other requirement stay outside it.
        DocumentPart chapter = (DocumentPart)restored.get(0).getChilds().get(0);
        assertEquals("Chapter", chapter.getName());
        assertEquals(Arrays.asList(requirement), chapter.getChilds());
        // The second id in the original list belongs to the requirement that was added without
        // ids.
        Requirement numbered = restored.get(0).getRequirement(document.getRequirementIds().get(1));
        assertEquals(Integer.toString(numbered.getRequirementId()), RequirementHelper.getRequirementId(numbered));
        // An id that was never created is expected to give null, not an exception.
        assertNull(restored.get(0).getRequirement("REQ-4"));
    }

    @Test
    public void restoredRequirementAttributesAreSavedAgainAlike() throws Exception
    {
        Project source = Projects.create(workspace, "source");
        RequirementImportHandlerImpl handler = new RequirementImportHandlerImpl(null, source, "file", new MessageSupport());
        RequirementDocument document = documents.createRequirementDocument(source);
        document.setTitle("Pumps");
        // The document gets a Priority attribute, and each requirement gets its own Priority
        // value, so both levels are part of the export compared at the end.
        document.createAttribute(AttributeType.STRING, "Priority").setValue("$(Priority)");
        handler.beginElement(document, -1);
        // beginChapter returns the chapter, so the Owner attribute is set on it in the same
        // expression; addRequirement likewise returns the requirement it adds.
        handler.beginChapter(-1, 10, "Tank").createAttribute(AttributeType.STRING, "Owner").setValue("ann");
        handler.addRequirement(7, null, null, "Fill", "the text", null, null, -1)
                .createAttribute(AttributeType.STRING, "Priority").setValue("High");
        // This requirement gets only a textual id and no numeric one.
        handler.addRequirement(null, "PMP-8", null, "Drain", "more", null, null, -1)
                .createAttribute(AttributeType.STRING, "Priority").setValue("Urgent");
        handler.endChapter();
        handler.endElement(-1);
        File saved = workspace.newFile("Pumps.xml");
        new RequirementExportServiceImpl().exportRequirementDocument(document, saved);

        Project target = Projects.create(workspace, "target");
        ImportJob job = new ImportServiceImpl().createImportJob(target);
        job.addFile(saved);
        job.startFileImport();
        job.startCommitImport(false);
        RequirementDocument restored = documents.getRequirementDocuments(target).get(0);
        assertEquals("Urgent", restored.getRequirement("PMP-8").getAttributeValue("Priority"));
        File again = workspace.newFile("again.xml");
        new RequirementExportServiceImpl().exportRequirementDocument(restored, again);
        // The restored document is exported again, and the two files must match character for
        // character, so the import must keep everything the export writes.
        assertEquals(Files.readString(saved.toPath()), Files.readString(again.toPath()));
    }
}
