/*
 * Represents a chapter as a Part that counts in the chapter numbering and creates its own
 * sub-chapters, test definitions and text parts. New parts go to the end of this chapter through
 * the Part constructor, which also gives them a document part id. Queries filter the direct
 * children by interface type, in child order.
 */
package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.common.api.document.DocumentText;
import com.obbebex.ite.model.common.api.document.FormatedDocumentText;
import com.obbebex.ite.model.common.api.versioning.Version;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * A chapter of a test definition document.
 */
public class TestDefinitionChapterImpl extends Part implements TestDefinitionChapter
{
    private static final long serialVersionUID = 1L;

    /**
     * Empty rather than null until set, so getName never returns null for a new chapter.
     */
    private String title = "";

    protected TestDefinitionChapterImpl(Store store, Part parent)
    {
        super(store, parent);
    }

    @Override
    protected boolean isChapter()
    {
        return true;
    }

    public TestDefinitionChapter createDocumentChapter()
    {
        // The Part constructor appends the new chapter to this chapter's children, takes its id
        // from the document root and marks this chapter changed.
        return new TestDefinitionChapterImpl(store, this);
    }

    public TestDefinition createTestDefinition()
    {
        return new TestDefinitionImpl(store, this);
    }

    public DocumentText createDocumentText()
    {
        return new TextPart(store, this);
    }

    public FormatedDocumentText createFormatedDocumentText()
    {
        // Plain and formatted text both create a TextPart.
        return new TextPart(store, this);
    }

    public List<? extends TestDefinitionChapter> getSubChapters()
    {
        // Lists only the direct children that are chapters, in their current order; deeper
        // chapters are not included.
        List<TestDefinitionChapter> result = new ArrayList<TestDefinitionChapter>();
        for(Part child : children)
        {
            if(child instanceof TestDefinitionChapter)
            {
                result.add((TestDefinitionChapter)child);
            }
        }
        return result;
    }

    public List<? extends TestDefinition> getTestDefinitions()
    {
        List<TestDefinition> result = new ArrayList<TestDefinition>();
        for(Part child : children)
        {
            if(child instanceof TestDefinition)
            {
                result.add((TestDefinition)child);
            }
        }
        return result;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        // Marks only this chapter changed, not its document.
        this.title = title;
        changed();
    }

    @Override
    public String getName()
    {
        // The title also serves as the name in Part.moveTo's error message.
        return title;
    }

    public TestDefinitionDocument getDocument()
    {
        // The cast assumes the top of the tree is a test definition document.
        return (TestDefinitionDocument)root();
    }

    public TestDefinitionChapter getParent()
    {
        // Null for the document root, which has no parent.
        return (TestDefinitionChapter)parent;
    }

    public List<? extends TestDefinitionChapter> getParentPath()
    {
        return TestDefinitionImpl.pathOf(this);
    }

    public Version getLatestVersion()
    {
        // There is one version, so the latest is this chapter.
        return this;
    }

    public TestDefinitionChapter getNextVersion()
    {
        return null;
    }

    public TestDefinitionChapter getPreviousVersion()
    {
        return null;
    }

    public TestDefinitionChapter getVersion(VersionNumber versionNumber)
    {
        // Gives this chapter only when the number equals its current version, else null.
        return (TestDefinitionChapter)versionOf(versionNumber);
    }
}
