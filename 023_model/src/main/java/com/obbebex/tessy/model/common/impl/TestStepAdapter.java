/*
 * Wraps a persisted test step record as a leaf in the test tree, leaving storage of name, index,
 * repeat count and state to the DAO held by the base class. State changes edit the in-memory
 * TestDataState set, write it back as a long through setTessyState, fire events and then reach the
 * parent test case. Copying builds a new step under a TestCaseAdapter and reuses doOverwrite.
 * doOverwrite copies attributes and test data through the test database service and keeps the
 * source states without the execution results. The step number is cached lazily and reset whenever
 * the index is set.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseService;
import com.obbebex.tessy.model.persistence.api.ITestStepDAO;
import com.obbebex.tessy.model.service.Services;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TestStepAdapter extends AbstractTestItem<ITestStepDAO> implements
        TestStep {

    /**
     * Cached 1-based position in the parent's step list; 0 means not computed yet, so the next
     * getTestStepNumber call looks it up again.
     */
    private int fTestStepNumber = 0;

    TestStepAdapter(TestItemContainer<?> parent, ITestStepDAO persistence, EventService eventService) {
        super(parent, persistence, eventService);
    }

    /**
     * Creates a new persisted step through the parent case's DAO with the given type set and name
     * before the base constructor wraps it.
     */
    TestStepAdapter(TestCaseAdapter parent, Set<TestItemType> type, String name, EventService eventService) {
        super(parent, parent.getTestItemPersistanceObject().createTestStep(type,
            name), eventService);
    }

    /**
     * Adds TESTDATA and EXECUTEABLE only when the test object's interface is empty and is neither
     * changed nor removed; in every other case the state is left as it is.
     */
    void setExecutable() {
        Set<TestObjectState> state = getTestObject().getTestObjectState();
        if (state.contains(TestObjectState.INTERFACE_IS_EMPTY)
                && !state.contains(TestObjectState.INTERFACE_CHANGED) && !state.contains(TestObjectState.REMOVED)) {
            setTestDataState(TestDataState.TESTDATA,
                TestDataState.EXECUTEABLE);
        }
    }

    @Override
    public TestCase getTestCase() {
        return (TestCase) getParent();
    }

    @Override
    public int getTestStepNumber() {
        // On a cache miss the position is taken from the parent's list, so the third entry (index
        // 2) gives 3. If the step is absent, indexOf gives -1 and the result stays 0, so every
        // call repeats the lookup.
        if (fTestStepNumber == 0) {
            fTestStepNumber = ((TestCase) getParent()).getTestStepList()
                    .indexOf(this) + 1;
        }

        return fTestStepNumber;
    }

    @Override
    public void setTestStepNumber(int number) {
        // The new index goes to the record and the cache is cleared, so the next read takes the
        // position from the parent list rather than from this argument.
        fPersistenceObject.setIndex(number);
        fTestStepNumber = 0;
    }

    /**
     * Lets the container drop the cached number so the next read recomputes it from the parent's
     * list.
     */
    void clearTestStepNumber() {
        fTestStepNumber = 0;
    }

    @Override
    public int getTestCaseNumber() {
        return ((TestCase) getParent()).getTestCaseNumber();
    }

    @Override
    public int getRepeatCount() {
        return getTestItemPersistanceObject().getRepeatCount();
    }

    @Override
    public void setRepeatCount(int repeat_count) {
        getTestItemPersistanceObject().setRepeatCount(repeat_count);
    }

    @Override
    public void setTestDataChanged(TestDataState... states) {
        fTestDataState.removeAll(TestDataState.getExecutionStates());
        fTestDataState.remove(TestDataState.TESTDATA);
        fTestDataState.remove(TestDataState.EXECUTEABLE);
        if (states != null) {
            for (TestDataState state : states) {
                fTestDataState.add(state);
            }
        }
        fPersistenceObject.setTessyState(TestDataState.toLong(fTestDataState));
        fEventService.fireEvent(this, CommonEvent.STATE);
        fParent.setTestDataChanged();

    }

    @Override
    protected long computeTestDataState() {
        return TestDataState.toLong(getTestDataState())
            & ~TestDataState.getUserCodeStatesMask();
    }

    /**
     * Steps are leaves: no children, and removeChild always returns null.
     */
    @Override
    public List<TessyTreeItem> getChilds() {
        return Collections.emptyList();
    }

    @Override
    public boolean hasChilds() {
        return false;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public TessyTreeItem removeChild(TessyTreeItem child) {
        return null;
    }

    @Override
    protected String[] getAttributes() {
        return getRequiredAttributes();
    }

    @Override
    protected String getTagName() {
        return "teststep";
    }

    /**
     * Writes one empty teststep element from name/value pairs: numbers in decimal, the state mask
     * in hex via XMLHelper, and a null description, specification or comment written as an empty
     * string.
     */
    void write(XmlWriter writer) throws IOException {
        String description = getDescription();
        String specification = getSpecification();
        String comment = getComment();
        String[] attributes = new String[]{"name", getName(), "id",
                String.format("%d", getId()), "foreign_id",
                String.format("%d", getForeignId()), "type",
                String.format("%d", TestItemType.toMask(getTestItemType())),
                "state_mask",
                XMLHelper.toHexString(TestDataState.toLong(getTestDataState())),
                "repeat_count", String.format("%d", getRepeatCount()),
                "description", description == null ? "" : description,
                "specification", specification == null ? "" : specification,
                "comment", comment == null ? "" : comment};

        writer.startElement("teststep", attributes);
        writer.endElement();
    }

    @Override
    public Object copy(TessyTreeItem parent, IServletProgress progress) {
        if (parent instanceof TestCaseAdapter) {
            TestCaseAdapter testcase = (TestCaseAdapter) parent;
            return testcase.doCopyObject(this);
        }
        throw new IllegalArgumentException("illegal parent class "
                + parent.getClass().getName());
    }

    @Override
    public void move(TessyTreeItem parent, IServletProgress progress) {
        throw new RuntimeException("not yet implemented");
    }

    @Override
    public AttributedObject copyObject(AttributedObject parent) {
        if (!(parent instanceof TestCaseAdapter)) {
            throw new IllegalArgumentException(parent.toString());
        }
        TestCaseAdapter container = (TestCaseAdapter) parent;
        TestStepAdapter result = new TestStepAdapter(container,
            getTestItemType(), getName(), fEventService);
        result.assignForeignId(getForeignId());
        doOverwrite(result);
        fEventService.fireEvent(result, CommonEvent.CREATED);
        TessyTreeItem item = getParent();
        // Climbs through the intermediate test items but stops before the test object, which gets
        // its own STRUCTURE event next.
        while (item instanceof TestItem && !(item instanceof TestObject)) {
            fEventService.fireEvent(item, CommonEvent.STRUCTURE);
            item = item.getParent();
        }
        item = getTestObject();
        fEventService.fireEvent(item, CommonEvent.STRUCTURE);
        // STATE goes to the test object and to each ancestor until getParent returns null.
        while (item != null) {
            fEventService.fireEvent(item, CommonEvent.STATE);
            item = item.getParent();
        }
        setExecutable();
        return result;
    }

    @Override
    public DropType accept(TessyTreeItem drag) {
        if (getTestItemType().contains(TestItemType.CTE)) {
            return DropType.NO_DROP;
        }
        if (drag == this) {
            return DropType.DROP_IN_PARENT;
        } else if (drag instanceof TestStep) {
            return DropType.DROP_OVERWRITE;
        }
        return DropType.NO_DROP;
    }

    @Override
    protected void clearExecution() {
        fTestDataState.removeAll(TestDataState.getExecutionStates());
        fPersistenceObject.setTessyState(TestDataState.toLong(fTestDataState));
        fEventService.fireEvent(this, CommonEvent.STATE);
    }

    @Override
    public void overwrite(TestStep target) {
        if (target instanceof TestStepAdapter) {
            doOverwrite((TestStepAdapter) target);
        }
    }

    /**
     * Copies name, attributes and repeat count into the target, then its test data through the
     * database service, which is looked up on each call.
     */
    protected void doOverwrite(TestStepAdapter target) {
        target.setName(getName());
        target.assignAttributedObject(this);
        target.setRepeatCount(getRepeatCount());
        Services.require(ITestDatabaseService.class).copyTestData(this, target);

        Set<TestDataState> allUsercodeStates = new HashSet<TestDataState>(
            TestDataState.getUserCodeStates());
        // CALLTRACE counts as user code here, and both flags are taken before the target's state
        // is replaced, so a target that loses its user code still gets USERCODE.
        allUsercodeStates.add(TestDataState.CALLTRACE);
        boolean hasSourceUsercode = !Collections.disjoint(allUsercodeStates,
            fTestDataState);
        boolean hasTargetUsercode = !Collections.disjoint(allUsercodeStates,
            target.fTestDataState);

        // The target takes this step's states without the execution results. The set is persisted
        // before propagation, so ancestors read the new value.
        target.setupTestDataState(fTestDataState);
        target.fTestDataState.removeAll(TestDataState.getExecutionStates());
        target.fPersistenceObject.setTessyState(TestDataState.toLong(target.fTestDataState));
        target.propagateTestDataState();

        fEventService.fireEvent(target, TessyEvent.TESTDATA);
        if (hasSourceUsercode || hasTargetUsercode) {
            fEventService.fireEvent(target, TessyEvent.USERCODE);
        }
    }

    @Override
    public boolean isReadOnly() {
        if (getTestItemType().contains(TestItemType.GENERATED)) {
            return true;
        }
        return getTestObject().isReadOnly();
    }

    @Override
    public void propagateTestDataState() {
        AbstractTestItem<?> parent = (AbstractTestItem<?>) getParent();
        parent.propagateTestDataState();
    }

    /**
     * Clears the three call-trace states first. "No Call Expected" stores the no-call flag and
     * sets CALLTRACE, "Ignore Call Trace" clears the flag and leaves CALLTRACE off, and any other
     * value only clears the states.
     */
    protected void setCallTraceDefault(String value) {
        removeTestDataState(TestDataState.CALLTRACE,
                            TestDataState.CALLTRACE_FAILED,
                            TestDataState.CALLTRACE_PASSED);
        if ("No Call Expected".equals(value)) {
            Services.require(ITestDatabaseService.class).setCallTraceNoCall(this, true);
            setTestDataState(TestDataState.CALLTRACE);
        } else if ("Ignore Call Trace".equals(value)) {
            Services.require(ITestDatabaseService.class).setCallTraceNoCall(this, false);
        }
    }
}
