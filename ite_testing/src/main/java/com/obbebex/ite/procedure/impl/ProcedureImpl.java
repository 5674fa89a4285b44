/*
 * Keeps a procedure's data in memory on top of Element, which supplies the store. Each setter
 * stores its value and then calls the inherited changed(). Reference items are owned in a private
 * list that is changed only by createReferenceItem and removeReferenceItem. Versioning is
 * single-level: getLatestVersion returns this, the next and previous versions are null, and
 * getVersion hands off to the inherited versionOf.
 */
package com.obbebex.ite.procedure.impl;

import com.obbebex.ite.execution.impl.TestRunImpl;
import com.obbebex.ite.model.common.api.versioning.VersionNumber;
import com.obbebex.ite.procedure.api.Procedure;
import com.obbebex.ite.procedure.api.ProcedureRequirementLinking;
import com.obbebex.ite.procedure.api.ProcedureType;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.testdefinition.api.State;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.impl.Element;
import com.obbebex.ite.testdefinition.impl.RequirementLinkingImpl;
import com.obbebex.ite.testdefinition.impl.Store;
import com.obbebex.ite.testmeans.api.TestMean;

import java.util.ArrayList;
import java.util.List;

/**
 * A procedure of a test definition; its name is its procedure text.
 */
public class ProcedureImpl extends Element implements Procedure
{
    private static final long serialVersionUID = 1L;

    private TestDefinition testDefinition;
    private String procedureLanguage;
    /**
     * Starts as an empty string rather than null, so getName has a value for a new procedure.
     */
    private String procedureText = "";
    private ProcedureType procedureType;
    private State state;
    private TestMean testMean;
    /**
     * The procedure's own list; getReferenceItems hands out copies, so outside code cannot change
     * it directly.
     */
    private final List<ReferenceItemImpl> referenceItems = new ArrayList<ReferenceItemImpl>();
    /**
     * Built once with this procedure as its owner, so getRequirementLinking always returns the
     * same object.
     */
    private final RequirementLinkingImpl requirementLinking = new RequirementLinkingImpl(this);

    public ProcedureImpl(Store store, TestDefinition testDefinition)
    {
        super(store);
        this.testDefinition = testDefinition;
    }

    public String getName()
    {
        return procedureText;
    }

    public TestDefinition getTestDefinition()
    {
        return testDefinition;
    }

    public void updateTestDefinition(TestDefinition testDefinition)
    {
        this.testDefinition = testDefinition;
        changed();
    }

    public String getProcedureLanguage()
    {
        return procedureLanguage;
    }

    public void setProcedureLanguage(String language)
    {
        procedureLanguage = language;
        changed();
    }

    public String getProcedureText()
    {
        return procedureText;
    }

    public void setProcedureText(String text)
    {
        procedureText = text;
        changed();
    }

    public ProcedureType getProcedureType()
    {
        return procedureType;
    }

    public void setProcedureType(ProcedureType type)
    {
        procedureType = type;
        changed();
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

    public ReferenceItem createReferenceItem()
    {
        // The item shares this procedure's store and points back at it; it is listed before
        // changed() is called.
        ReferenceItemImpl item = new ReferenceItemImpl(store, this);
        referenceItems.add(item);
        changed();
        return item;
    }

    public List<? extends ReferenceItem> getReferenceItems()
    {
        // Returns a copy, so callers can iterate it while items are added or removed.
        return new ArrayList<ReferenceItem>(referenceItems);
    }

    /**
     * Package-private, so only classes in this package can remove an item from the list.
     */
    void removeReferenceItem(ReferenceItemImpl item)
    {
        referenceItems.remove(item);
        changed();
    }

    public ProcedureRequirementLinking getRequirementLinking()
    {
        return requirementLinking;
    }

    /** Projects are local, so the current user manages their procedures. */
    public boolean hasUserProcedureManagerRole()
    {
        // Always true, whatever the user.
        return true;
    }

    public boolean hasVersioningDrivingChanges()
    {
        // Passes through to the inherited hasVersionDrivingChanges.
        return hasVersionDrivingChanges();
    }

    /** Deletes the procedure with its test runs. */
    @Override
    public void deleteRecursive()
    {
        // Iterates over a copy, so the loop is not disturbed if deleting a run changes the store's
        // list. Runs are matched by identity to this procedure and are deleted before the
        // procedure itself.
        for(TestRunImpl run : new ArrayList<TestRunImpl>(store.getTestRuns()))
        {
            if(run.getExecutedProcedure() == this)
            {
                run.delete();
            }
        }
        delete();
    }

    @Override
    protected void removeFromStore()
    {
        // Removes only the procedure's entry in the store's procedure list.
        store.getProcedures().remove(this);
    }

    public Procedure getLatestVersion()
    {
        return this;
    }

    public Procedure getNextVersion()
    {
        return null;
    }

    public Procedure getPreviousVersion()
    {
        return null;
    }

    public Procedure getVersion(VersionNumber versionNumber)
    {
        // Casts whatever the inherited versionOf finds to Procedure.
        return (Procedure)versionOf(versionNumber);
    }
}
