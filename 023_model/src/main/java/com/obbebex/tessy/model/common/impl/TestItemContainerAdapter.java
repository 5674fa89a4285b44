package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.ITestItemContainerDAO;
import com.obbebex.tessy.model.persistence.api.ITestItemDAO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * implementation of a test item container, also maintaining
 * a list of child elements.
 * 
 * this class is not bound to a specific ITestItemContainerDAO type.
 *
 * @param <T> the ITestItemContainerDAO object type handled by this one
 */
abstract class TestItemContainerAdapter<T extends ITestItemContainerDAO> extends AbstractTestItem<T> implements TestItemContainer<T> {

    /**
     * Null until the children are first loaded or added; callers test for null to decide between a
     * lazy load and the cached list.
     */
    protected List<TestItem<?>> fChildren;


    /**
     * constructor
     */
    protected TestItemContainerAdapter(final TestItemContainer<?> parent, final T persistence, final EventService eventService) {
        super(parent, persistence, eventService);
    }

    /***

     * evaluate the test data state based on the elements
     * contained in this container.
     *
     * the states of all sub-items are or'ed together,
     * the user code states are masked out
     */
    @Override
    protected long computeTestDataState() {
        // Example: children with bits 0b0101 and 0b0011 give 0b0111 before the user code bits are
        // cleared.
        long result = 0;
        for (TestItem<?> i : getTestItems()) {
            result |= ((AbstractTestItem<?>)i).computeTestDataState();
        }
        // The user code states of a container are its own, so bits coming up from children must
        // never survive here.
        return result &= ~TestDataState.getUserCodeStatesMask();
    }

    /**
     * part of the implementation of the upward triggering
     * of the test data state update.
     * if something from the test step's inner is changed then
     * a call of this method is meant to signal this.
     *
     */
    @Override
    public void setTestDataChanged(final TestDataState ... states) {
        // When a state set already exists it is edited in place, so only the own user code states
        // stay in it before the child states are merged in.
        Set<TestDataState> new_state = fTestDataState == null ? new HashSet<TestDataState>() : fTestDataState;
        Set<TestDataState> child_state = null;
        boolean executable = true;
        //keep only the own user code states:

        new_state.retainAll( TestDataState.getUserCodeStates() );
        for (TestItem<?> i : getTestItems()) {
            // The copy keeps the removals below from changing the child's own state set.
            child_state = new HashSet<TestDataState>(i.getTestDataState());
            child_state.removeAll(TestDataState.getExecutionStates());
            //the child's user code states are not taken over:

            child_state.removeAll( TestDataState.getUserCodeStates() );
            new_state.addAll( child_state );
            // One child without EXECUTEABLE makes the whole container count as not executable.
            if (executable && !child_state.contains(TestDataState.EXECUTEABLE) ) {
                executable = false;
            }
        }
        //change the test data state accordingly

        if (this instanceof TestCaseAdapter && !executable) {
            new_state.remove(TestDataState.EXECUTEABLE);
        }
        setupTestDataState(new_state);
        ((ITestItemContainerDAO)fPersistenceObject).setTessyState(TestDataState.toLong(fTestDataState));
        fEventService.fireEvent(this, CommonEvent.STATE);
        // Each level pushes the change to its parent, so one change runs up the tree to the top.
        fParent.setTestDataChanged();
    }

    /**
     * answers a list of contained test items in this container
     *
     */
    @Override
    public synchronized List<? extends TestItem<?>> getTestItems() {
        if (fChildren == null) {
            loadChildren();
        }
        // The copy keeps a later add or remove from showing through a list already handed out.
        return Collections.unmodifiableList(new ArrayList<>(fChildren));
    }

    /**
     * adds a new test item to this container
     *
     */
    @Override
    public void addTestItem(final TestItem<?> testitem) {
        doAddChild(testitem, false, true);
    }

    /**
     * removes a contained test item from this container
     *
     */
    @Override
    public void removeTestItem(final TestItem<?> testitem) {
        doRemoveChild(testitem);
    }

    /**
     * a variant of getChildCount() optimized
     * for as little as possible file I/O. Needed if the
     * child elements are not read from file yet.
     *
     * @return the count of contained test items
     */
    @Override
    public int getChildCount() {
        // Without loaded children the count is only 0 or 1, which is enough for hasChilds() but is
        // not the real count; getAttributes() also writes this value.
        if (fChildren != null) {
            return fChildren.size();
        } else if (((ITestItemContainerDAO)getTestItemPersistanceObject()).hasTestItems()) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * answers whether this container has any child items
     *
     */
    @Override
    public boolean hasChilds() {
        if (getChildCount() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * override/implementation of the behaviour specification
     * as defined by TessyTreeItem
     *
     */
    @Override
    public boolean isLeaf() {
        return false;
    }

    /***
     * reordering of the children is not supported
     * by this container, does nothing
     */
    @Override
    public void reorderChildren(List<? extends TestItem<?>> children) {
    }




    /**
     * override of TessyTreeItem.removeChild().
     * doRemoveChild(TestItem<?>) is triggered by an
     * instance of TestItem.
     * @return the given tree item, or null if it is no test item
     */
    @Override
    public TessyTreeItem removeChild(final TessyTreeItem child) {
        if (child instanceof TestItem) {
            doRemoveChild((TestItem<?>)child);
            return child;
        } else {
            return null;
        }
    }
    
    /**
     * answers a DataFile object 
     */
    @Override
	public File getDataFile() {
        return new File(getTestObject().getDatabaseFolder(), XMLHelper.hexString(getId()) + 
				".xml");
	}

    /**
     * override/implementation of the behaviour specification
     * as defined by TessyTreeItem
     *
     */
    @Override
    public List<TessyTreeItem> getChilds() {

        if (fChildren == null) {
            loadChildren();
        }
        // Unlike getTestItems(), this method is not synchronized.
        List<TessyTreeItem> result = new ArrayList<>(fChildren.size());
        for (TestItem<?> i : fChildren) {
            result.add(i);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * loads child test item's from the hierarchically
     * lower levels
     *
     */
    protected void loadChildren() {
        // Replaces any existing cache; each call builds a new adapter for every stored child.
        fChildren = new ArrayList<>(0);
        for (ITestItemDAO i : ((ITestItemContainerDAO)getTestItemPersistanceObject()).getTestItems()) {
            fChildren.add(TestItemFactory.getInstance().createTestItem(this, i));
        }
    }

    /**
     * perform the removal of a test item
     *
     */
    protected void doRemoveChild(final TestItem<?> child) {
        // A child not in the loaded list, or a container not yet loaded, is ignored, and no events
        // are fired.
        if (fChildren != null && fChildren.contains(child)) {
            ((ITestItemContainerDAO)getTestItemPersistanceObject()).removeTestItem(((AbstractTestItem<?>)child).getTestItemPersistanceObject());
            fChildren.remove(child);
            fEventService.fireEvent(child, CommonEvent.DELETED);
            // The last child leaving is reported to the test object, and no state recomputation is
            // run then.
            if (fChildren.isEmpty()) {
                ((TestObjectAdapter)getTestObject()).itemRemoved();
            } else {
                setTestDataChanged();
            }
            final TestObjectAdapter testobject = (TestObjectAdapter)getTestObject();
            testobject.removeReferenceItem(child); //notify deletion

            //update the tree recursively:


            TessyTreeItem item = this;
            // STRUCTURE goes to each container up to but not including the test object, which gets
            // its own event below.
            while(item instanceof TestItem<?>) {
                if (item instanceof TestObject) {
                    break;
                }
                fEventService.fireEvent(item, CommonEvent.STRUCTURE);
                item = item.getParent();
            }
            //update the tree

            fEventService.fireEvent(getTestObject(), CommonEvent.STRUCTURE);
        }
    }

    /**
     * handles the addition of a child test item
     *
     */
    protected boolean doAddChild(final TestItem<?> child, final boolean insert, final boolean update_testobject) {

        int old_child_count = 0;
        // The first add to an unloaded container loads the stored children first, so
        // old_child_count counts them too. A new child is stored already; its loaded copy gives
        // way to the given adapter.
        if (fChildren == null) {
            loadChildren();
            fChildren.removeIf(i -> i.getId() == child.getId());
        }
        if (containsChild(child)) {
            return false;
        } else {
            old_child_count = fChildren.size();
        }
        if (insert) {
            // insert puts the child first; otherwise it is appended.
            fChildren.add(0, child);
        } else {
            fChildren.add(child);
        }


        if (update_testobject) {
            TestObjectAdapter testobject = (TestObjectAdapter)getTestObject();
            //propagate the new test data state

            setTestDataChanged();
            if (child instanceof TestStepAdapter) {
                TestStepAdapter teststep = (TestStepAdapter)child;
                final Set<TestItemType> type = teststep.getTestItemType();
                if ( !type.contains(TestItemType.GENERATED) ) {
                    // Only test steps that are not GENERATED take the test object's default call
                    // trace setting, and only for "No Call Expected".
                    if (testobject.getString("Default Call Trace Evaluation",
                            "Ignore Call Trace").equals("No Call Expected") ) {
                        teststep.setCallTraceDefault("No Call Expected");
                    }


                }
            }
            // The test object hears of the first child only when update_testobject is set.
            if (old_child_count == 0) {
                testobject.itemAdded();
                //tell the testobject about the first elements arrived

            }
        }

        // The ADDED state is cleared on every add, whatever update_testobject is.
        if (getTestObject().getTestObjectState().contains(TestObjectState.ADDED)) {
            getTestObject().removeTestObjectState(TestObjectState.ADDED);
        }

        fireCreatedEvents(child);

        return true;
    }

    /**
     * fires the events for everything above 'this' item
     * 
     * this may be costly and could be optimized...
     */
    protected void fireCreatedEvents(TessyTreeItem child) {
        fEventService.fireEvent(child, CommonEvent.CREATED);

        TessyTreeItem item = this;
        while (item instanceof TestItem) {
            if (item instanceof TestObject) {
                break;
            }
            fEventService.fireEvent(item, CommonEvent.STRUCTURE);
            item = item.getParent();
        }
        //update the tree

        fEventService.fireEvent(getTestObject(), CommonEvent.STRUCTURE);
    }

    /*
     * answers whether a child with the same id is already contained
     */
    private boolean containsChild(final TestItem<?> child) {
        if (fChildren == null) {
            return false;
        } else {
            //try to find the child by its id

            long id = child.getId();
            for (TestItem<?> i : fChildren) {
                if (i.getId() == id) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * adds the child count to the required attributes
     *
     */
    @Override
    protected String[] getAttributes() {
        String[] required = getRequiredAttributes();
        // Two slots are added for the child_count name and value; the count may be the 0 or 1
        // estimate of getChildCount().
        String[] attributes = Arrays.copyOf(required, required.length + 2);
        attributes[required.length] = "child_count";
        attributes[required.length+1] = ""+getChildCount();
        return attributes;
    }

    /**
     * like in {@link AbstractTestItem#prepareExecution()}
     * but additionally every contained test item is
     * notified about the call of this method
     */
    @Override
    protected void prepareExecution() {
        super.prepareExecution();
        final Iterator<? extends TestItem<?>> iter = getTestItems().iterator();
        while(iter.hasNext() ) {
        	((AbstractTestItem<?>)iter.next()).prepareExecution();
        }
    }

    /**
     * handles the execution progress of an item
     * contained in this container.
     *
     * if the child's state differs from the own state
     * (user code states masked out), both are or'ed into
     * the state of this container and the parent
     * container is notified in turn
     */
    void childExecuted(final TestItem<?> testitem) {
        long old_state = TestDataState.toLong(fTestDataState);
        // Both states lose their user code bits before the compare; the or below still keeps the
        // own user code bits from old_state.
        long new_state = old_state & ~TestDataState.getUserCodeStatesMask();
        long child_state = TestDataState.toLong(testitem.getTestDataState()) & ~TestDataState.getUserCodeStatesMask();
        if (new_state != child_state) {

            // Example: old 0b1000 and child 0b0010 give 0b1010, and the change is passed on to a
            // container parent.
            doSetTestDataState(TestDataState.toSet(old_state | child_state));
            if (fParent instanceof TestItemContainerAdapter) {
                ((TestItemContainerAdapter<?>)fParent).childExecuted(this);
            }
        }
    }

    /**
     * just removes the execution progress from this container
     * and all its childs
     *
     */
    @Override
    protected void clearExecution() {
        for (TestItem<?> i : getTestItems()) {
            if (i instanceof AbstractTestItem<?>) {
                ((AbstractTestItem<?>)i).clearExecution();
            }
        }
        // Children are cleared first, so this container's own state is cleared and stored last.
        fTestDataState.removeAll(TestDataState.getExecutionStates());
        ((ITestItemContainerDAO)fPersistenceObject).setTessyState(TestDataState.toLong(fTestDataState));
        fEventService.fireEvent(this, CommonEvent.STATE);
    }

    /**
     * implementation of the copy operation
     * to be called by {@link AttributedObject#copyObject(TessyTreeItem)}
     *
     */
    protected AttributedObject doCopyObject(final AttributedObject source) {
        // The copy adds the result straight to the list: no duplicate check, no events and no
        // state update.
        TestItem<?> result = (TestItem<?>)source.copyObject(this);
        if (fChildren == null) {
            loadChildren();
        }
        fChildren.add(result);

        return result;
    }

    /**
     * see AbstractTestItem#propagateTestDataState
     *
     */
    @Override
    protected void propagateTestDataState() {
        Set<TestDataState> child_states = new HashSet<>();
        Set<TestDataState> state = new HashSet<>(fTestDataState);
        for (TestItem<?> i : getTestItems()) {
            child_states.addAll(i.getTestDataState());
        }
        // mask out the user code states and all evalmacros related states
        // because they are individual between a TestItemContainer and its childs
        child_states.removeAll(TestDataState.getUserCodeStates());

        //evalmacros related states are: TestDataState.EVALMACROS and its eval macro states;
        //they are dropped from the own state unless a child has EVALMACROS

        if (!child_states.contains(TestDataState.EVALMACROS)) {
            // EVALMACROS and its eval macro states stay in the own state only while some child
            // still holds EVALMACROS.
            state.removeAll(TestDataState.getEvalMacroStates());
            state.remove(TestDataState.EVALMACROS);
        }

        // The own states go over the merged child states, so the own user code states are kept.
        child_states.addAll(state);
        setTestDataState(child_states);
    }

    /**
     * writes this container to the given writer,
     * does nothing by default
     */
    void write(final XmlWriter writer) throws IOException {
    }

}
