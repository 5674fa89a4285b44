/*
 * A requirement node of a requirement tree that is also its own test mean linking. Its id is its
 * document part id and its name is its short description. All imported content is set together
 * through setContent, which records one change. Links to other requirements are kept without
 * duplicates, and version navigation treats the object as the latest version with no predecessor.
 */
package com.obbebex.ite.requirement.impl;

import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.requirement.api.RequirementTestMeanLinking;
import com.obbebex.ite.testdefinition.impl.Part;
import com.obbebex.ite.testmeans.api.TestMean;

import java.util.ArrayList;
import java.util.List;

/**
 * A requirement of a requirement document; its number is its id in the document.
 */
public class RequirementImpl extends Part implements Requirement, RequirementTestMeanLinking
{
    private static final long serialVersionUID = 1L;

    /**
     * String identifier, issue and priority stay null until setContent supplies them, while short
     * description and text start empty.
     */
    private String stringIdentifier;
    private Integer issue;
    private String shortDescription = "";
    private String text = "";
    private String priority;
    private final List<TestMean> testMeans = new ArrayList<TestMean>();
    private final List<Requirement> links = new ArrayList<Requirement>();

    public RequirementImpl(Part parent)
    {
        super(parent.getStore(), parent);
    }

    /** Sets what the importer reads for a requirement. */
    public void setContent(String stringIdentifier, Integer issue, String shortDescription, String text, String priority)
    {
        // All five fields are replaced at once, null values included, and changed() is called once
        // afterwards.
        this.stringIdentifier = stringIdentifier;
        this.issue = issue;
        this.shortDescription = shortDescription;
        this.text = text;
        this.priority = priority;
        changed();
    }

    public String getPriority()
    {
        return priority;
    }

    public int getRequirementId()
    {
        return getDocumentPartId();
    }

    public String getStringIdentifier()
    {
        return stringIdentifier;
    }

    public Integer getRequirementIssue()
    {
        return issue;
    }

    public String getShortDescription()
    {
        return shortDescription;
    }

    public String getRequirementText()
    {
        return text;
    }

    public String getText()
    {
        return text;
    }

    @Override
    public String getName()
    {
        return shortDescription;
    }

    public RequirementDocument getDocument()
    {
        return (RequirementDocument)root();
    }

    public RequirementTestMeanLinking getTestMeanLinking()
    {
        return this;
    }

    public List<TestMean> getLinkedTestMeans()
    {
        // Returns a copy, so callers cannot alter the stored list through it.
        return new ArrayList<TestMean>(testMeans);
    }

    /** Links another requirement to this one (a relation of the imported file). */
    public void link(Requirement requirement)
    {
        // contains uses equals, so linking the same requirement twice leaves one entry and records
        // no second change.
        if(!links.contains(requirement))
        {
            links.add(requirement);
            changed();
        }
    }

    public Requirement getLatestVersion()
    {
        return this;
    }

    public Requirement getPreviousVersion()
    {
        return null;
    }

    public Requirement getVersion(VersionNumber versionNumber)
    {
        // The result of versionOf is cast, so it must be a Requirement or null.
        return (Requirement)versionOf(versionNumber);
    }
}
