/*
 * Holds the editable content of one test definition as a part in a document tree: three strings, a
 * state, a test mean, an ordered list of initial conditions, a default set and the requirement
 * links. Each method that changes a field stores the value and then calls changed() from Part. Its
 * place in the tree is read from the parent chain, whose entries are cast to chapters, and the
 * root of the tree is cast to the document. Recursive deletion removes the procedures in the
 * shared store that point at this definition before it deletes the definition itself.
 */
package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.model.common.impl.FolderAttachedFiles;
import com.obbebex.ite.procedure.impl.ProcedureImpl;
import com.obbebex.ite.testdefinition.api.InitialCondition;
import com.obbebex.ite.testdefinition.api.InitialConditionDefaultSet;
import com.obbebex.ite.testdefinition.api.State;
import com.obbebex.ite.testdefinition.api.SuspiciousRequirement;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.ite.testdefinition.api.TestDefinitionDocument;
import com.obbebex.ite.testdefinition.api.TestDefinitionRequirementLinking;
import com.obbebex.ite.testmeans.api.TestMean;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A test definition; its name is its description.
 */
public class TestDefinitionImpl extends Part implements TestDefinition
{
    private static final long serialVersionUID = 1L;

    /**
     * The three strings start empty rather than null, so a new definition returns empty strings
     * from its getters and from getName.
     */
    private String description = "";
    private String text = "";
    private String testDefinitionText = "";
    /**
     * The state, test mean and default set stay null until they are set.
     */
    private State state;
    private TestMean testMean;
    private InitialConditionDefaultSet defaultSet;
    /**
     * Kept in the user's order; the list is final, so only its contents change, and it is handed
     * out only as a copy.
     */
    private final List<InitialCondition> initialConditions = new ArrayList<InitialCondition>();
    /**
     * The linking is built once with this definition as its owner, so every call to
     * getRequirementLinking returns the same object; the document service asks it whether a
     * requirement is linked.
     */
    private final RequirementLinkingImpl requirementLinking = new RequirementLinkingImpl(this);

    /** An initial condition of a test definition. */
    private static class InitialConditionImpl implements InitialCondition, Serializable
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Protected, so new definitions are made in this package or by subclasses; the store and
     * parent are passed to Part.
     */
    protected TestDefinitionImpl(Store store, Part parent)
    {
        super(store, parent);
    }

    /** The chapters from the top of the document down to the part's parent. */
    static List<? extends TestDefinitionChapter> pathOf(Part part)
    {
        List<TestDefinitionChapter> path = new ArrayList<TestDefinitionChapter>();
        // Walks up from the parent and inserts each ancestor at the front, so the list reads
        // top-down: a part whose parent is B, where B's parent is A and A has no parent, gives [A,
        // B]. Each ancestor reached is cast to TestDefinitionChapter.
        for(Part chapter = part.parent; chapter != null; chapter = chapter.parent)
        {
            path.add(0, (TestDefinitionChapter)chapter);
        }
        return path;
    }

    @Override
    public String getName()
    {
        return description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
        // Here and in the other setters the field is assigned before changed() is called, so Part
        // is notified only after the new value is in place.
        changed();
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
        changed();
    }

    public String getTestDefinitionText()
    {
        return testDefinitionText;
    }

    public void setTestDefinitionText(String text)
    {
        testDefinitionText = text;
        changed();
    }

    public int getTestDefinitionId()
    {
        // The test definition id is the document part id kept by Part; the setter below passes
        // through to setDocumentPartId, which declares DuplicateIdException.
        return getDocumentPartId();
    }

    public void setTestDefinitionId(int id) throws com.obbebex.ite.model.common.api.document.DuplicateIdException
    {
        setDocumentPartId(id);
    }

    public State getState()
    {
        return state;
    }

    public void setState(State state)
    {
        this.state = state;
        changed();
    }

    public TestMean getTestMean()
    {
        return testMean;
    }

    public void setTestMean(TestMean testMean)
    {
        this.testMean = testMean;
        changed();
    }

    public InitialCondition createInitialCondition()
    {
        // A new condition goes to the end of the current order.
        InitialCondition condition = new InitialConditionImpl();
        initialConditions.add(condition);
        changed();
        return condition;
    }

    public List<? extends InitialCondition> getInitialConditions()
    {
        // This is a copy, so reordering has to go through setInitialConditionOrder, and adding
        // goes through createInitialCondition.
        return new ArrayList<InitialCondition>(initialConditions);
    }

    public void setInitialConditionOrder(List<InitialCondition> newInitialConditionOrder)
    {
        // Clearing and then refilling makes the given list the whole new order: conditions left
        // out are dropped, and duplicates are kept as given.
        initialConditions.clear();
        initialConditions.addAll(newInitialConditionOrder);
        changed();
    }

    public InitialConditionDefaultSet getDefaultSet()
    {
        return defaultSet;
    }

    public void assignDefaultSet(InitialConditionDefaultSet defaultSet)
    {
        this.defaultSet = defaultSet;
        changed();
    }

    public TestDefinitionRequirementLinking getRequirementLinking()
    {
        return requirementLinking;
    }

    public List<? extends SuspiciousRequirement> getSuspiciousRequirementSources()
    {
        return Collections.emptyList();
    }

    /** Deletes the test definition with its procedures and their test runs. */
    @Override
    public void deleteRecursive()
    {
        // The loop runs over a copy, so the deletions procedure.deleteRecursive makes in the store
        // do not change the list while it is being walked. Procedures are matched by identity with
        // this object.
        for(ProcedureImpl procedure : new ArrayList<ProcedureImpl>(store.getProcedures()))
        {
            if(procedure.getTestDefinition() == this)
            {
                procedure.deleteRecursive();
            }
        }
        // The definition itself is deleted only after its procedures have been deleted.
        delete();
    }

    /** The files attached to the test definition, kept in files/&lt;id&gt; of the project folder. */
    public AttachedFileHierarchy getAttachedFiles()
    {
        // Each call builds a new FolderAttachedFiles, and the folder name uses getElementId, not
        // the test definition id.
        return new FolderAttachedFiles(new File(getProject().getProjectLocation(), "files/" + getElementId()));
    }

    public TestDefinitionDocument getDocument()
    {
        // root() is cast to TestDefinitionDocument, so the definition must sit in a tree whose
        // root is a test definition document.
        return (TestDefinitionDocument)root();
    }

    public TestDefinitionChapter getParent()
    {
        // The direct parent is cast to a chapter, the same cast that getParentPath applies to
        // every ancestor.
        return (TestDefinitionChapter)parent;
    }

    public List<? extends TestDefinitionChapter> getParentPath()
    {
        return pathOf(this);
    }

    public TestDefinition getLatestVersion()
    {
        // A definition reports itself as its latest version, with no next or previous version,
        // while getVersion looks the number up through versionOf in Part and casts the result.
        return this;
    }

    public TestDefinition getNextVersion()
    {
        return null;
    }

    public TestDefinition getPreviousVersion()
    {
        return null;
    }

    public TestDefinition getVersion(VersionNumber versionNumber)
    {
        return (TestDefinition)versionOf(versionNumber);
    }
}
