/*
 * Base class for test tree items whose name, texts, ids and type are read from and written to a
 * persistence object, with each text setter firing a PROPERTY event. The test data state is kept
 * in memory as a set and mirrored into the persistence object as a long mask. Each change to the
 * state writes that mask back, fires a STATE event and then informs the parent, either through
 * childExecuted or through propagateTestDataState. Equality and hash code come from the
 * persistence object. Subclasses supply the XML tag and attributes, clearing of results, state
 * propagation and the child list.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemContainer;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.helper.XMLHelper;
import com.obbebex.tessy.model.persistence.api.ITestItemDAO;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractTestItem<P extends ITestItemDAO> 
			implements TestItem<P> {
	protected P fPersistenceObject;
	protected TestItemContainer<?> fParent;
	/**
	 * Backed by a ConcurrentHashMap, so it may be read and changed from several threads; the field
	 * itself is final and is only cleared and refilled.
	 */
	protected final Set<TestDataState> fTestDataState;
	protected boolean fModified;
	protected final EventService fEventService;
	
	/**
	 * The persistence object must not be null, because its stored state mask is decoded into the
	 * initial state set right here.
	 */
	protected AbstractTestItem(TestItemContainer<?> parent, P persitence, EventService eventService){
		fEventService = eventService;
		fParent = parent;
		fPersistenceObject = persitence;
		
		fTestDataState = Collections.newSetFromMap(new ConcurrentHashMap<TestDataState , Boolean>());
		setupTestDataState(TestDataState.toSet(fPersistenceObject.getTessyState()));
	}
	
	/**
	 * Returns early when given the field itself, since clearing it first would also empty the
	 * source and lose every state. A null collection leaves the set empty.
	 */
	protected void setupTestDataState(Collection<TestDataState> state) {
		if( state == fTestDataState ) return;
		fTestDataState.clear();
		if( null != state )
			fTestDataState.addAll(state);
	}

	@Override
	public void assignForeignId(long foreignId) {
		fPersistenceObject.setForeignId(foreignId);

	}
	
	protected P getTestItemPersistanceObject(){
		return fPersistenceObject;
	}

	/**
	 * Walks upward: a direct TestObject parent is returned, a container parent is asked in turn,
	 * and anything else, including no parent, throws.
	 */
	@Override
	public TestObject getTestObject() {
		TestItem<?> parent = getParent();
		if( parent instanceof TestObject ){
			return (TestObject)parent;
		}
		if( parent instanceof TestItemContainer )
			return ((TestItemContainer<?>)parent).getTestObject();
		throw new RuntimeException("testitem without a test object");
	}
	
	@Override
	public Set<TestItemType> getTestItemType(){
		return fPersistenceObject.getType();
	}
	
	@Override
	public long getForeignId(){
		return fPersistenceObject.getForeignId();
	}
	
	/* (non-Javadoc)
	 * @see com.obbebex.tessy.model.common.api.TestItem#getId()
	 */
	@Override
	public long getId() {
		return fPersistenceObject.getId();
	}
	
	/**
	 * For items other than the test object, execution states are dropped from the result while the
	 * owning test object is marked OBSOLETE.
	 */
	@Override
	public Set<TestDataState> getTestDataState(){
		Set<TestDataState> result = fTestDataState;
		if( !(this instanceof TestObject) ){
			if( getTestObject().getTestDataState().contains(TestDataState.OBSOLETE)){
				result.removeAll(TestDataState.getExecutionStates());
			}
		}
		return Collections.unmodifiableSet(result);
	}
	

	/**
	 * Old execution states are replaced by the given ones, and then a verdict is added. For
	 * example, setExecuted(SCENARIO_FAILED) yields SCENARIO_FAILED plus FAILED, while a call with
	 * no failure state adds PASSED. The mask is then persisted, STATE is fired, and an adapter
	 * parent is told via childExecuted.
	 */
	@Override
	public void setExecuted(TestDataState... states) {
		fTestDataState.removeAll(TestDataState.getExecutionStates());
		if( null != states ){
			Set<TestDataState> states_set = new HashSet<TestDataState>();
			for (TestDataState element : states) {
				states_set.add(element);
			}
			fTestDataState.addAll(states_set);
		}
		if( fTestDataState.contains(TestDataState.CALLTRACE_FAILED) 
				|| fTestDataState.contains(TestDataState.EVALMACROS_FAILED)
				|| fTestDataState.contains(TestDataState.SCENARIO_FAILED)
				|| fTestDataState.contains(TestDataState.TESTDATA_FAILED)){
			fTestDataState.add(TestDataState.FAILED);
		}else{
			fTestDataState.add(TestDataState.PASSED);
		}
		fPersistenceObject.setTessyState(TestDataState.toLong(fTestDataState));
		fEventService.fireEvent(this, CommonEvent.STATE);
		if( fParent instanceof TestItemContainerAdapter){
			((TestItemContainerAdapter<?>)fParent).childExecuted(this);
		}
	}

	/**
	 * Forwards to the parent, so the item must have one.
	 */
	@Override
	public void setEvaluated() {
		getParent().setEvaluated();
	}
	
	
	@Override
	public void setTestDataState(Set<TestDataState> states){
		if( null != states )
			setTestDataState(states.toArray(new TestDataState[0]));
	}
	@Override
	public void removeTestDataState(Set<TestDataState> states){
		if( null != states )
			removeTestDataState(states.toArray(new TestDataState[0]));
	}
	

	/**
	 * Builds a copy of the current set with the given states added and hands it to
	 * doSetTestDataState. For example, adding a state that is already present leaves the mask
	 * unchanged, so no event fires.
	 */
	@Override
	public void setTestDataState(TestDataState... states) {
		if( null != states ){
			Set<TestDataState> state = new HashSet<TestDataState>(fTestDataState);
			for (TestDataState element : states) {
				state.add(element);
			}
			
			doSetTestDataState(state);
			return ;
		}
	}
	
	/**
	 * Works like the adding variant, but removes the given states from a copy; a null array does
	 * nothing.
	 */
	@Override
	public void removeTestDataState(TestDataState... states) {
		if( null != states ){
			Set<TestDataState> state = new HashSet<TestDataState>(fTestDataState);
			for (TestDataState element : states) {
				state.remove(element);
			}
			
			doSetTestDataState(state);
			return ;
		}
	}
	
	/**
	 * Compares bit masks rather than sets, so an update, event and parent propagation happen only
	 * when at least one bit really changes. A null state counts as mask 0 and clears the set.
	 */
	protected void doSetTestDataState(Set<TestDataState> state) {
		long old_state_mask = fTestDataState != null ? TestDataState.toLong(fTestDataState) : 0;
		long new_state_mask = state != null ? TestDataState.toLong(state) : 0;
		
		if( old_state_mask != new_state_mask){
			//Set state
			setupTestDataState(state);
			
			//new state
			fPersistenceObject.setTessyState(TestDataState.toLong(fTestDataState));
			fEventService.fireEvent(this, CommonEvent.STATE);
			TestItem<?> parent = getParent();
			// Only AbstractTestItem parents are asked to recompute their state; other parents are
			// not told.
			if( parent instanceof AbstractTestItem) 
				((AbstractTestItem<?>)parent).propagateTestDataState();
		}
	}

	@Override
	public String getName() {
		return fPersistenceObject.getName();
	}

	@Override
	public TestItem<?> getParent() {
		return fParent;
	}
	
	@Override
	public void setName(String name){
		fPersistenceObject.setName(name);
		fEventService.fireEvent(this, CommonEvent.PROPERTY);
	}
	
	/**
	 * The argument must be a TestItemContainer, or the cast throws ClassCastException.
	 */
	@Override
	public void setParent(TessyTreeItem parent) {
		fParent = (TestItemContainer<?>)parent;
	}
	
	
	/**
	 * Clears only the execution bits, for example turning a mask with a verdict and data bits into
	 * just the data bits. It persists and fires STATE only if something was cleared, and, unlike
	 * doSetTestDataState, it does not propagate to the parent.
	 */
	protected void prepareExecution(){
		long old_state = TestDataState.toLong(fTestDataState);
		long new_state = old_state & ~TestDataState.getExecutionStatesMask();
		if( old_state != new_state){
			setupTestDataState(TestDataState.toSet(new_state));
			fPersistenceObject.setTessyState( new_state );
			fEventService.fireEvent(this, CommonEvent.STATE);
		}
	}
	
	protected abstract void clearExecution();
	protected abstract long computeTestDataState();

	protected abstract String getTagName();

	protected abstract String[] getAttributes();

	protected abstract void propagateTestDataState();
	
	/**
	 * Returns flat name and value pairs for the XML writer. The state mask comes from
	 * getTestDataState as hex, so the OBSOLETE filtering also applies to what is written.
	 */
	protected String[] getRequiredAttributes() {
		return new String[] { 
				"name", getName(),
				"description",getDescription(),
				"specification",getSpecification(),
				"comment",getComment(),
				"id", ""+getId(),
				"type", ""+TestItemType.toMask(getTestItemType()),
				"foreign_id", ""+getForeignId(),
				"state_mask", XMLHelper.toHexString(TestDataState.toLong(getTestDataState()))
		}; 
	}

	protected void startElement(XmlWriter writer) throws IOException {
		writer.startElement(getTagName(), getAttributes());
	}

	/**
	 * Two items are equal when their persistence objects are equal, which matches hashCode below.
	 * Other types fall back to Object identity.
	 */
	@Override
	public boolean equals(Object other) {
		if( other instanceof AbstractTestItem<?>)
			return getTestItemPersistanceObject().equals(((AbstractTestItem<?>)other).getTestItemPersistanceObject());
		return super.equals(other);
	}

	@Override
	public String getComment() {
		return fPersistenceObject.getComment();
	}

	@Override
	public String getDescription() {
		return fPersistenceObject.getDescription();
	}

	@Override
	public String getSpecification() {
		return fPersistenceObject.getSpecification();
	}

	@Override
	public int hashCode() {
		return fPersistenceObject.hashCode();
	}

	@Override
	public void setComment(String comment) {
		fPersistenceObject.setComment(comment);
		fEventService.fireEvent(this, CommonEvent.PROPERTY);
	}

	@Override
	public void setDescription(String description) {
		fPersistenceObject.setDescription(description);
		fEventService.fireEvent(this, CommonEvent.PROPERTY);
	}

	@Override
	public void setSpecification(String specification) {
		fPersistenceObject.setSpecification(specification);
		fEventService.fireEvent(this, CommonEvent.PROPERTY);
	}
	
	@Override
	public String getCustomData(){
		return fPersistenceObject.getCustomData();
	}
	@Override
	public void setCustomData(String data){
		fPersistenceObject.setCustomData(data);
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.model.common.api.TessyTreeItem#accept(com.obbebex.tessy.model.common.api.TessyTreeItem)
	 */
	@Override
	public DropType accept(TessyTreeItem drag) {
		// Default: nothing can be dropped onto an item unless a subclass overrides this.
		return DropType.NO_DROP;
	}


	protected void doMoveObject(AttributedObject source) {
		//nothing
	}
	
	@Override
	public AttributedObject copyObject(AttributedObject parent) {
		// Default copy produces no object; subclasses that support copying override it.
		return null;
	}
	
	@Override
	public void moveObject(AttributedObject parent) {
		//nothing
	}
	
	/**
	 * Each setter fires its own PROPERTY event, so copying from another item sends three events.
	 * Custom data is copied without an event.
	 */
	protected void assignAttributedObject(TestItem<?> other){
		setDescription(other.getDescription());
		setSpecification(other.getSpecification());
		setComment(other.getComment());
		setCustomData(other.getCustomData());
	}
	
	
	/**
	 * A linear scan that returns the first child with a matching id, or null when there are no
	 * children or no match.
	 */
	@Override
	public TessyTreeItem getChildById(long id) {
		List<TessyTreeItem> childs = getChilds();
		if( null != childs ){
			for (TessyTreeItem i : childs) {
				if( i.getId() == id)
					return i;
			}
		}
		return null;
	}
	/**
	 * Same scan as getChildById, but it matches on the foreign id.
	 */
	@Override
	public TessyTreeItem getChildByForeignId(long id) {
		List<TessyTreeItem> childs = getChilds();
		if( null != childs ){
			for (TessyTreeItem i : childs) {
				if( i.getForeignId() == id )
					return i;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		// Formats as the name followed by the id in brackets, for example "init [42]".
		return String.format("%s [%d]",getName(), getId());
	}
}
