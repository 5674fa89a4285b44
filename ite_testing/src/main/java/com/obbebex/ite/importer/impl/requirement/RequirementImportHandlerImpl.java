package com.obbebex.ite.importer.impl.requirement;

import com.obbebex.ite.common.util.ServiceLookup;
import com.obbebex.ite.importer.impl.MessageSupport;
import com.obbebex.ite.model.common.api.document.DuplicateIdException;
import com.obbebex.ite.model.common.api.document.FormatedDocumentText;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementChapter;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.impl.RequirementChapterImpl;
import com.obbebex.ite.requirement.impl.RequirementDocumentImpl;
import com.obbebex.ite.requirement.impl.RequirementImpl;
import com.obbebex.ite.testdefinition.impl.Part;
import com.obbebex.ite.testdefinition.impl.TextPart;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * Builds a requirement document from the elements an importer reads, in document order:
 * beginElement, then chapters (begin/end) holding requirements and infos, then endElement, which
 * commits the document. A part whose id the document already holds is updated in place, so a
 * repeated import does not duplicate it.
 */
public class RequirementImportHandlerImpl
{
    private final String fileName;
    /**
     * The top is the part new chapters, requirements and infos are placed under. The document
     * stays at the bottom.
     */
    private final Deque<Part> parents = new ArrayDeque<Part>();
    private RequirementDocumentImpl document;

    public RequirementImportHandlerImpl(ServiceLookup serviceLookup, Project project, String fileName,
            MessageSupport messageSupport)
    {
        this.fileName = fileName;
    }

    public void beginElement(RequirementDocument requirementDocument, int level)
    {
        document = (RequirementDocumentImpl)requirementDocument;
        // Cleared so that a handler reused for another document keeps no chapter of the last one.
        parents.clear();
        parents.push(document);
    }

    public RequirementChapter beginChapter(int level, Integer id, String name)
    {
        Part existing = id == null ? null : document.findPart(id);
        // A found chapter keeps its place and only gets the new title. A part of another kind
        // under that id leads to a new chapter, which withId cannot give the taken id.
        RequirementChapterImpl chapter = existing instanceof RequirementChapterImpl ? (RequirementChapterImpl)existing
                : withId(new RequirementChapterImpl(parents.peek()), id);
        chapter.setTitle(name);
        parents.push(chapter);
        return chapter;
    }

    public void endChapter()
    {
        // Each beginChapter needs one endChapter, or later parts land in the wrong chapter.
        parents.pop();
    }

    public Requirement addRequirement(Integer id, String stringId, Integer issue, String shortDescription,
            String text, String priority, Map<String, byte[]> images, int level)
    {
        // The id takes precedence. The string id is only looked up when there is no id.
        Requirement existing = id != null ? document.getRequirement(id) : stringId != null ? document.getRequirement(stringId) : null;
        // A found requirement stays under its old parent; its content is overwritten, including
        // with nulls for missing attributes.
        RequirementImpl requirement = existing != null ? (RequirementImpl)existing : withId(new RequirementImpl(parents.peek()), id);
        requirement.setContent(stringId, issue, shortDescription, text, priority);
        return requirement;
    }

    public FormatedDocumentText addInfo(Integer id, String text, int level)
    {
        Part existing = id == null ? null : document.findPart(id);
        TextPart info = existing instanceof TextPart ? (TextPart)existing
                : withId(new TextPart(document.getStore(), parents.peek()), id);
        info.setText(text);
        return info;
    }

    /** Commits the imported document. */
    public void endElement(int level)
    {
        // The file name goes into the commit comment.
        document.commitAll("Imported from " + fileName);
    }

    /** Gives a new part the id it has in the imported file, unless another part holds it. */
    private static <T extends Part> T withId(T part, Integer id)
    {
        if(id != null)
        {
            try
            {
                part.setDocumentPartId(id);
            }
            catch(DuplicateIdException e)
            {
                // the part keeps the id it was given
            }
        }
        return part;
    }
}
