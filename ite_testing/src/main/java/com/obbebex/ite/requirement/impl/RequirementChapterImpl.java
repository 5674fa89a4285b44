/*
 * Chapter node of a requirement tree; its title doubles as its name, and its document is found
 * from the tree's root.
 */
package com.obbebex.ite.requirement.impl;

import com.obbebex.ite.requirement.api.RequirementChapter;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.testdefinition.impl.Part;

/**
 * A chapter of a requirement document.
 */
public class RequirementChapterImpl extends Part implements RequirementChapter
{
    private static final long serialVersionUID = 1L;

    private String title = "";

    public RequirementChapterImpl(Part parent)
    {
        // The chapter joins its parent's store, so a parent must exist when the chapter is
        // created.
        super(parent.getStore(), parent);
    }

    @Override
    protected boolean isChapter()
    {
        return true;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
        changed();
    }

    @Override
    public String getName()
    {
        return title;
    }

    public RequirementDocument getDocument()
    {
        // The root must be a RequirementDocument, or the cast throws ClassCastException.
        return (RequirementDocument)root();
    }
}
