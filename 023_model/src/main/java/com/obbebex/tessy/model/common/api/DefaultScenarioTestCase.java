/*
 * Wraps another ScenarioTestCase and forwards most calls to it, so reads and writes of the name,
 * the text attributes, test data states, tree position, scenario text and requirement links all
 * reach the wrapped object. A fixed group of methods answers locally instead. Test steps, notes
 * and child lookups by id come back empty or null, the delegate reference item is null, and the
 * element and project ids are 0. The wrapper also reports itself as writable whatever the wrapped
 * object says. It holds no state beyond the wrapped reference.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.note.api.Note;
import com.obbebex.ite.procedure.api.ReferenceItem;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class DefaultScenarioTestCase implements ScenarioTestCase
{
    /**
     * Set once in the constructor. A null argument is accepted, but every forwarding method then
     * throws NullPointerException.
     */
    private final ScenarioTestCase fScenarioTestCaseProxy;

    public DefaultScenarioTestCase(ScenarioTestCase scenarioTestCaseProxy)
    {
        super();
        fScenarioTestCaseProxy = scenarioTestCaseProxy;
    }

    @Override
    public DropType accept(TessyTreeItem drag)
    {
        return fScenarioTestCaseProxy.accept(drag);
    }

    @Override
    public void assignForeignId(long foreignId)
    {
        fScenarioTestCaseProxy.assignForeignId(foreignId);
    }

    /**
     * Copy and move go to the wrapped case, so copy returns whatever object that case creates, not
     * a new wrapper.
     */
    @Override
    public Object copy(
        TessyTreeItem parent,
        IServletProgress progress)
    {
        return fScenarioTestCaseProxy.copy(parent, progress);
    }

    @Override
    public void move(
        TessyTreeItem parent,
        IServletProgress progress)
    {
        fScenarioTestCaseProxy.move(parent, progress);
    }

    /**
     * getChilds and hasChilds forward, but getChildById and getChildByForeignId below return null,
     * so children listed here cannot be found by id through this wrapper.
     */
    @Override
    public List<TessyTreeItem> getChilds()
    {
        return fScenarioTestCaseProxy.getChilds();
    }

    @Override
    public String getComment()
    {
        return fScenarioTestCaseProxy.getComment();
    }

    @Override
    public String getDescription()
    {
        return fScenarioTestCaseProxy.getDescription();
    }

    @Override
    public String getCustomData()
    {
        return fScenarioTestCaseProxy.getCustomData();
    }

    @Override
    public long getForeignId()
    {
        return fScenarioTestCaseProxy.getForeignId();
    }

    @Override
    public long getId()
    {
        return fScenarioTestCaseProxy.getId();
    }

    @Override
    public String getName()
    {
        return fScenarioTestCaseProxy.getName();
    }

    @Override
    public TessyTreeItem getParent()
    {
        return fScenarioTestCaseProxy.getParent();
    }

    @Override
    public String getSpecification()
    {
        return fScenarioTestCaseProxy.getSpecification();
    }

    @Override
    public int getTestCaseNumber()
    {
        return fScenarioTestCaseProxy.getTestCaseNumber();
    }

    @Override
    public Set<TestDataState> getTestDataState()
    {
        return fScenarioTestCaseProxy.getTestDataState();
    }

    @Override
    public Set<TestItemType> getTestItemType()
    {
        return fScenarioTestCaseProxy.getTestItemType();
    }

    @Override
    public TestObject getTestObject()
    {
        return fScenarioTestCaseProxy.getTestObject();
    }

    /**
     * Returns an immutable empty list instead of asking the wrapped case, so no test steps are
     * visible here and adding to the list throws.
     */
    @Override
    public List<TestStep> getTestStepList()
    {
        return Collections.emptyList();
    }

    @Override
    public boolean hasChilds()
    {
        return fScenarioTestCaseProxy.hasChilds();
    }

    @Override
    public boolean isLeaf()
    {
        return fScenarioTestCaseProxy.isLeaf();
    }

    @Override
    public TessyTreeItem removeChild(TessyTreeItem child)
    {
        return fScenarioTestCaseProxy.removeChild(child);
    }

    /**
     * Both overloads forward the argument unchanged; a varargs array is passed on as the same
     * array, so a null array reaches the wrapped case as null.
     */
    @Override
    public void removeTestDataState(TestDataState... state)
    {
        fScenarioTestCaseProxy.removeTestDataState(state);
    }

    @Override
    public void removeTestDataState(Set<TestDataState> state)
    {
        fScenarioTestCaseProxy.removeTestDataState(state);
    }

    @Override
    public void setComment(String comment)
    {
        fScenarioTestCaseProxy.setComment(comment);
    }

    @Override
    public void setDescription(String description)
    {
        fScenarioTestCaseProxy.setDescription(description);
    }

    @Override
    public void setCustomData(String customData)
    {
        fScenarioTestCaseProxy.setCustomData(customData);
    }

    @Override
    public void setEvaluated()
    {
        fScenarioTestCaseProxy.setEvaluated();
    }

    @Override
    public void setExecuted(TestDataState... state)
    {
        fScenarioTestCaseProxy.setExecuted(state);
    }

    @Override
    public void setName(String name)
    {
        fScenarioTestCaseProxy.setName(name);
    }

    @Override
    public void setParent(TessyTreeItem root)
    {
        fScenarioTestCaseProxy.setParent(root);
    }

    @Override
    public void setSpecification(String specification)
    {
        fScenarioTestCaseProxy.setSpecification(specification);
    }

    @Override
    public void setTestDataChanged(TestDataState... state)
    {
        fScenarioTestCaseProxy.setTestDataChanged(state);
    }

    @Override
    public void setTestDataState(Set<TestDataState> state)
    {
        fScenarioTestCaseProxy.setTestDataState(state);
    }

    @Override
    public void setTestDataState(TestDataState... state)
    {
        fScenarioTestCaseProxy.setTestDataState(state);
    }

    @Override
    public String getScenario()
    {
        return fScenarioTestCaseProxy.getScenario();
    }

    @Override
    public void setScenario(String scenario)
    {
        fScenarioTestCaseProxy.setScenario(scenario);
    }

    /**
     * Returns null without asking the wrapped case, so no ReferenceItem is reachable through this
     * wrapper.
     */
    @Override
    public ReferenceItem getDelegate()
    {
        return null;
    }

    /**
     * copyObject and moveObject forward, so copyObject returns the wrapped case's result, not a
     * wrapper around it.
     */
    @Override
    public AttributedObject copyObject(AttributedObject parent)
    {
        return fScenarioTestCaseProxy.copyObject(parent);
    }

    @Override
    public void moveObject(AttributedObject parent)
    {
        fScenarioTestCaseProxy.moveObject(parent);
    }

    /**
     * Overwrites the wrapped case from element; the wrapper keeps pointing at the same wrapped
     * object afterwards.
     */
    @Override
    public void overwrite(ScenarioTestCase element)
    {
        fScenarioTestCaseProxy.overwrite(element);
    }

    /**
     * Answered locally as false, so this wrapper counts as writable even if the wrapped case is
     * read-only, while the setters still forward to that case.
     */
    @Override
    public boolean isReadOnly()
    {
        return false;
    }

    @Override
    public boolean isSuspicious()
    {
        return fScenarioTestCaseProxy.isSuspicious();
    }

    @Override
    public boolean hasUncommittedRequirementLinks()
    {
        return fScenarioTestCaseProxy.hasUncommittedRequirementLinks();
    }

    @Override
    public List<String> getUncommittedRequirementLinks()
    {
        return fScenarioTestCaseProxy.getUncommittedRequirementLinks();
    }

    /**
     * Both id lookups return null for every id, without consulting the wrapped case.
     */
    @Override
    public TessyTreeItem getChildById(long docId)
    {
        return null;
    }

    @Override
    public TessyTreeItem getChildByForeignId(long foreignId)
    {
        return null;
    }

    @Override
    public void setTestCaseNumber(int testCaseNumber)
    {
        fScenarioTestCaseProxy.setTestCaseNumber(testCaseNumber);
    }

    /**
     * Notes are answered locally: both lists are immutable and empty, and createNote and
     * generateNote return null without throwing MissingRightException, so a caller creating a note
     * has to check for null.
     */
    @Override
    public List<? extends Note> getNotes()
    {
        return Collections.emptyList();
    }

    @Override
    public List<? extends Note> getDeletedNotes()
    {
        return Collections.emptyList();
    }

    @Override
    public Note createNote()
            throws MissingRightException
    {
        return null;
    }

    @Override
    public Note generateNote()
            throws MissingRightException
    {
        return null;
    }

    /**
     * Element and project ids are fixed at 0 here, independent of getId and getForeignId, which do
     * forward to the wrapped case.
     */
    @Override
    public long getElementId()
    {
        return 0;
    }

    @Override
    public long getProjectId()
    {
        return 0;
    }
}
