/*
 * Makes a classification-tree item behave as a test step backed by a TDBTestStep delegate, which
 * it gets from the manager's test object. Most calls are forwarded to that delegate. Value reads,
 * union component choice and hasValue also walk up the tree through getParentNode, merging an
 * ancestor's data with the node's own by inherit or overwrite. Writes go to the delegate first;
 * outside component tests the protocol server is then told, through setTreeItemVariable, whether
 * the step still has test data. prepareSave runs InterfaceObjectCollector, which registers dynamic
 * objects with the delegate and marks the step modified when it finds values.
 */
package com.obbebex.tessy.cte.impl;

import com.obbebex.tessy.cte.api.CteTreeNode;
import com.obbebex.tessy.cte.api.CteValue;
import com.obbebex.tessy.cte.api.cte32.Cte32TreeItem;
import com.obbebex.tessy.cte.api.service.ICte32ProtocolServer;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.model.common.api.DefaultTestStep;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestData;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CteTreeNodeImpl extends DefaultTestStep implements CteTreeNode {
	/**
	 * Shared manager: supplies the test object and resolves parent items to their nodes.
	 */
	private final CteTreeNodeManager fTreeNodeManger;
	private final TDBTestStep fTestStepDelegate;
	private final Cte32TreeItem fItem;
	/**
	 * False after the two-argument constructor, true only after the three-argument one.
	 */
	private boolean fNewNode;
	/**
	 * Computed once; when true, none of the methods here call the protocol server.
	 */
	private final boolean fComponentTest;
	
	CteTreeNodeImpl(CteTreeNodeManager clReplacedCteTreeNodeManager, Cte32TreeItem clDataTreeNode) {
    	fTreeNodeManger = clReplacedCteTreeNodeManager;
    	if ( null == fTreeNodeManger) {
    		throw new IllegalArgumentException("Node manager is null");
    	}
    	fItem = clDataTreeNode;
    	if ( null == fItem) {
    		throw new IllegalArgumentException("Tree item is null");
    	}
    	if ( null == fTreeNodeManger.getTDBTestObject()) {
    		throw new IllegalArgumentException("Tree item is null");
    	}
    	fComponentTest = TestType.COMPONENT == fTreeNodeManger.getTDBTestObject().getTestObject().getModule().getTestType();
        // The test object receives this node before fTestStepDelegate is assigned, so only the
        // manager, item and component-test flag are set at this point.
        if (null == (fTestStepDelegate = fTreeNodeManger.getTDBTestObject().getTestStep(this))) {
        	throw new RuntimeException("Failed to get test tesp");
		}
        fNewNode = false;
        // A step that already holds data is reported to the server as soon as the node is built.
        if (!fComponentTest && fTestStepDelegate.hasTestData()) {
        	Services.require(ICte32ProtocolServer.class).setTreeItemVariable(fItem.getId(), false, true);
        }
    }

	/**
	 * Sets fNewNode to true whatever new_node holds, and only after the full two-argument setup
	 * has run.
	 */
	CteTreeNodeImpl(CteTreeNodeManager clReplacedCteTreeNodeManager, Cte32TreeItem clDataTreeNode, boolean new_node) {
		this(clReplacedCteTreeNodeManager, clDataTreeNode);
    	fNewNode = true;
    }

	/**
	 * Test data state is not tracked here: the result is an empty set, and the setters below do
	 * nothing.
	 */
	public Set<TestDataState> getTestDataState() {
		return Collections.emptySet();
	};

	public Cte32TreeItem getTreeItem() {
		return fItem;
	}
    
    public TestObject getTestObject() {
    	return fTestStepDelegate.getTDBTestObject().getTestObject();
    }
    
    public String getName() {
        return fItem.getName();
    }

	/**
	 * With all_elements the parent is passed only as a switch: a non-null parent selects data
	 * merged with all ancestors, null selects the node's own values. A root node therefore returns
	 * its own values either way.
	 */
	public Map<TDBInterfaceObject, CteValue> getInterfaceObjects(boolean all_elements) {
		Map<TDBInterfaceObject, CteValue> result;
		if (all_elements) {
			result = getInterfaceObjects(getParentNode());
		} else {
			result = getInterfaceObjects(null);
		}
		return result;
	}

	private Map<TDBInterfaceObject, CteValue> getInterfaceObjects(CteTreeNodeImpl parent) {
		Map<TDBInterfaceObject, CteValue> result = new HashMap<TDBInterfaceObject, CteValue>();
		Map<TDBInterfaceObject, CteValue> data = (parent == null) ? getInterfaceObjects() : getAllTestData();
		for (Map.Entry<TDBInterfaceObject, CteValue> entry : data.entrySet()) {
			TDBInterfaceObject tdb_object = entry.getKey();
			CteValue cte_value = entry.getValue();
			result.put(tdb_object, cte_value);
			// An array element's value is also stored under its array-element object, and the
			// array object is added with a null value. A later element of the same array puts null
			// there again.
			if (tdb_object.getParent() instanceof TDBArrayElement) {
				// array element
				result.put(tdb_object.getArrayElementObject(), 	cte_value);
				result.put(tdb_object.getArrayObject(), null);
			}
		}
		return result;
	}

	/**
	 * A CteValue is unwrapped to its TDBValue before being wrapped again, so wrappers are never
	 * nested; null values are skipped.
	 */
	private Map<TDBInterfaceObject, CteValue> getInterfaceObjects() {
		Map<TDBInterfaceObject, CteValue> result = new HashMap<TDBInterfaceObject, CteValue>();
		TDBTestData data = getTestData();
		for (Map.Entry<TDBInterfaceObject, TDBValue> entry : data.getValues().entrySet()) {
			TDBInterfaceObject key = entry.getKey(); 
			TDBValue value = entry.getValue(); 		
			if (value != null) {
				if (value instanceof CteValue) {
					value = ((CteValue)value).getTDBValue();
				}
				result.put(key, new CteValueImpl(this, value));
			}
		}

		return result;
	}

	/**
	 * Recursively merges this node's values over the ancestors' merged map. For example, parent
	 * {a:1, b:2} and child {b:3, c:4} give a inherited, b as overwrite(this, 3) when 3 differs
	 * from 2 (inherit when equal), and c as 4.
	 */
	private Map<TDBInterfaceObject, CteValue> getAllTestData() {
		Map<TDBInterfaceObject, CteValue> result = new HashMap<TDBInterfaceObject, CteValue>();
		CteTreeNodeImpl parent = getParentNode();
		Map<TDBInterfaceObject, CteValue> my_data = getInterfaceObjects();
		Map<TDBInterfaceObject, CteValue> parent_data = 
				(parent == null) 
				? Collections.<TDBInterfaceObject, CteValue>emptyMap() 
				: parent.getAllTestData();
		if (!parent_data.isEmpty()) {
			for (Map.Entry<TDBInterfaceObject, CteValue> entry : parent_data.entrySet()) {
				TDBInterfaceObject key = entry.getKey(); 
				CteValueImpl parent_value = (CteValueImpl)entry.getValue(); 
				
				CteValueImpl my_value = (CteValueImpl)my_data.get(key);
				CteValue 	 value = null;
				if (my_value != null) {
					if (parent_value != null) {
						// Equal child and parent values count as inheritance rather than an
						// override.
						if (my_value.equals(key, parent_value)) { // Parent == Child ("==")
							value = parent_value.inherit();
						} else { // Parent <> Child ("<>")
							value = parent_value.overwrite(this, my_value);
						}
					} else { // No Parent Value ("")
						value = my_value;
					}
				} else {
					value = parent_value.inherit();
				}
				if (value != null) {
					result.put(key, value);
				}
				// Each key found in the parent map is removed, so putAll adds only the keys that
				// the child alone has.
				my_data.remove(key);
			}
			result.putAll(my_data);
		} else {
			result = my_data;
		}
		return result;
	}

	/**
	 * Gives zero or a negative number whatever the item id's sign: item id 7 or -7 both yield -7.
	 */
	public long getId() {
		return -Math.abs(fItem.getId());
	}
    
	public long getForeignId() {
    	return getId();
    }

	/**
	 * Equality rests only on getId, so nodes whose item ids differ only in sign compare equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof CteTreeNode) {
			if (getId() == ((CteTreeNode)other).getId()) {
				return true;
			}
			return false;
		}
		return false;
	}

	public boolean isNew() {
    	return fNewNode;
    }

	public Map<TDBArray, List<TDBArrayElement>> getArrayObjects() {
		return fTestStepDelegate.getArrayObjects();
	}

	/**
	 * The cast requires the manager to return CteTreeNodeImpl instances for tree items.
	 */
	protected CteTreeNodeImpl getParentNode() {
    	CteTreeNodeImpl result = null;
    	Cte32TreeItem parent = fItem.getParent();
    	if (parent != null) {
    		result = (CteTreeNodeImpl)fTreeNodeManger.getCteTreeNode(parent);
    	}
    	return result;
    }

    /**
     * Calls the parent's public getValue, which recurses, so the value comes from the whole
     * ancestor chain.
     */
    protected CteValueImpl getParentValue(TDBInterfaceObject tdb_object) {
    	TDBValue result = null;
    	CteTreeNodeImpl parent = getParentNode();
		if (parent != null) {
			result = parent.getValue(tdb_object);
		}
    	return getValue(result);
    }
     
    /**
     * An existing CteValue is returned as the same object (cast to CteValueImpl), any other value
     * is wrapped for this node, and null stays null.
     */
    private CteValueImpl getValue(TDBValue tdb_value) {
		if (tdb_value instanceof CteValue) {
			return (CteValueImpl)tdb_value;
		} else if (tdb_value != null) {
			return new CteValueImpl(this, tdb_value);
		}
		return null;
	}
    
	/**
	 * Parent and own value both present and different gives overwrite; a parent value with no own
	 * value or an equal own value gives inherit; with no parent value, the own value or null is
	 * returned.
	 */
	public TDBValue getValue(TDBInterfaceObject tdb_object) {
		TDBValue result = null;
		CteValueImpl parent_value = getParentValue(tdb_object);
		CteValueImpl    my_value = getValue(fTestStepDelegate.getValue(tdb_object));
		boolean overwritten = false;
		
		if (parent_value != null) {
			if (my_value != null) {
				if (!parent_value.equals(tdb_object, my_value)) {
					overwritten = true;
				}
			}
			if (overwritten) {
				result = parent_value.overwrite(this, my_value);
			} else {
				result = (TDBValue)parent_value.inherit();
			}
		} else if (my_value != null) {
			result = my_value;
		}
		return result;
	}

	public void setValue(TDBInterfaceObject tdb_object, DataType data_type, TDBValue tdb_value) {
	    // The delegate is written first, so hasTestData below reflects the new value.
	    fTestStepDelegate.setValue(tdb_object, data_type, tdb_value);		
		if (!fComponentTest) {
			Services.require(ICte32ProtocolServer.class).setTreeItemVariable(fItem.getId(), false, hasTestData());
		}
	}

	public void setPointerValue(TDBInterfaceObject tdb_object, DataType data_type, TDBValue tdb_value, String value, TDBObject target) {
		fTestStepDelegate.setPointerValue(tdb_object, data_type, tdb_value, value, target);
		if (!fComponentTest) {
			Services.require(ICte32ProtocolServer.class).setTreeItemVariable(fItem.getId(), false, hasTestData());
		}
	}

	public void commit() {
		fTestStepDelegate.commit();
	}

	public void commitActual() {
		throw new UnsupportedOperationException("commitActual not supported");
	}

	public String getInputValue(TDBInterfaceObject tdb_object, TDBValue tdb_value) {
		return fTestStepDelegate.getInputValue(tdb_object, tdb_value);
	}

	public String getExpectedValue(TDBInterfaceObject tdb_object, TDBValue tdb_value) {
		return fTestStepDelegate.getExpectedValue(tdb_object, tdb_value);
	}

	public String getActualValue(TDBInterfaceObject tdb_object, TDBValue tdb_value) {
		return fTestStepDelegate.getActualValue(tdb_object, tdb_value);
	}

	public TestStep getTestStep() {
		return this;
	}

	public TDBTestobject getTDBTestObject() {
		return fTestStepDelegate.getTDBTestObject();
	}
	
	/**
	 * If the union is dynamic, its dynamic object is registered with the delegate once, under IN
	 * for input data and OUT otherwise. Union queries below run this before reading from the
	 * delegate.
	 */
	private void validateUnion(TDBUnion tdb_union) {
		if (tdb_union.isDynamicObject()) {
			TDBDynamic tdb_dynamic = tdb_union.getDynamicObject();
			IFPass if_passing = DataType.Input == tdb_union.getDataType() ? IFPass.IN : IFPass.OUT;
			List<TDBDynamic> dynamics = fTestStepDelegate.getDynamicObjects(if_passing);
			if (!dynamics.contains(tdb_dynamic)) {
				fTestStepDelegate.addDynamicObject(if_passing, tdb_dynamic);
			}
		}
	}

	/**
	 * For a union component the answer is true only when the union itself has a value and its
	 * selected component name matches this component. Other objects are true if any ancestor has a
	 * value, else the delegate decides.
	 */
	public boolean hasValue(TDBObject tdb_object) {
		if (tdb_object instanceof TDBInterfaceObject) {
			try {
				TDBInterfaceObject tdb_interface_object = (TDBInterfaceObject)tdb_object;
				if (tdb_interface_object.isUnionComponent()) {
					TDBInterfaceObject tdb_component = tdb_interface_object.getUnionComponent();
					TDBUnion tdb_union = (TDBUnion)tdb_component.getParent();
					validateUnion(tdb_union);
					if (!hasValue(tdb_union)) {
						return false;
					}
					String selected_name = getComponentName(tdb_union);
					String component_name = tdb_component.getName();
					if (selected_name.equals(component_name)) {
						return true;
					} else {
						return false;
					}
				}
				CteTreeNodeImpl parent = getParentNode();
				if (parent != null) {
					if (parent.hasValue(tdb_object)) {
						return true;
					}
				}
			} catch (Throwable t) {
				// Failures are printed and then fall through to the delegate's answer.
				t.printStackTrace();
			}
		}
		return fTestStepDelegate.hasValue(tdb_object);
	}

	protected String getParentComponentName(TDBUnion tdb_object) {
		CteTreeNodeImpl parent = getParentNode();

		if (parent != null) {
			return parent.getComponentName(tdb_object);
		}
		return null;
	}

	/**
	 * An ancestor's choice is taken first and replaced by this step's own choice when it has one.
	 * Without a parent, only the delegate's choice is used.
	 */
	public String getComponentName(TDBUnion tdb_union) {
		String result = null;
		try {
			if ((result = getParentComponentName(tdb_union)) != null) {
				validateUnion(tdb_union);
				String my_result;
				if ((my_result = fTestStepDelegate.getComponentName(tdb_union)) != null) {
					result = my_result;
				}
			} else {
				result = fTestStepDelegate.getComponentName(tdb_union);
			}
		} catch (Throwable e) {}
		
		return (result == null) ? tdb_union.getComponentNames()[0] : result;
	}

	/**
	 * Registers the union's dynamic object before asking the delegate for the index.
	 */
	public int getComponentIndex(TDBUnion tdb_union) {
		validateUnion(tdb_union);
		return fTestStepDelegate.getComponentIndex(tdb_union);
	}

	public TDBInterfaceObject getComponentObject(TDBUnion tdb_union) {
		validateUnion(tdb_union);
		return fTestStepDelegate.getComponentObject(tdb_union);
	}

	/**
	 * Registration happens before the write so that the delegate already knows the dynamic union.
	 */
	public void setComponentIndex(TDBUnion tdb_union, int index) {
		validateUnion(tdb_union);
		fTestStepDelegate.setComponentIndex(tdb_union, index);
	}

	public TDBInterfaceObject getPointerTarget(TDBPointer tdb_object) {
		return fTestStepDelegate.getPointerTarget(tdb_object);
	}

	public void copyValue(TDBTestStep tdb_teststep, TDBInterfaceObject tdb_source_object, TDBInterfaceObject tdb_target_object) {
		fTestStepDelegate.copyValue(tdb_teststep, tdb_source_object, tdb_target_object);
	}

	public boolean isModified() {
		return fTestStepDelegate.isModified();
	}
	
	public boolean hasTestData() {
		return fTestStepDelegate.hasTestData();
	}

	public void invalidateTestData() {
		fTestStepDelegate.invalidateTestData();
	}

	public void clearTestData() {
		fTestStepDelegate.clearTestData();
	}

	public List<TDBDynamic> getDynamicObjects(IFPass passing) {
		return fTestStepDelegate.getDynamicObjects(passing);
	}

	/**
	 * Adding or removing a dynamic object can change whether the step has data, so the server is
	 * updated afterwards.
	 */
	public void addDynamicObject(IFPass passing,TDBDynamic tdb_object) {
		fTestStepDelegate.addDynamicObject(passing,tdb_object);
		if (!fComponentTest) {
			Services.require(ICte32ProtocolServer.class).setTreeItemVariable(fItem.getId(), false, hasTestData());
		}
	}

	public void removeDynamicObject(IFPass passing, TDBDynamic tdb_object) {
		fTestStepDelegate.removeDynamicObject(passing, tdb_object);
		if (!fComponentTest) {
			Services.require(ICte32ProtocolServer.class).setTreeItemVariable(fItem.getId(), false, hasTestData());
		}
	}

	public void setTestDataChanged(TestDataState... states) {
	}

	public void setTestDataState(Set state) {
	}

	public void setTestDataState(TestDataState... states) {
	}

	/**
	 * Walks the test object's inputs and outputs and collects the values of pointers, scalars and
	 * enums. Each object with a value also gets its dynamic object registered with the delegate.
	 */
	class InterfaceObjectCollector extends TDBTypedNodeVisitor {
		private final Map<TDBInterfaceObject, CteValue> fInterfaceObjects;
		private Set<TDBDynamic> fDynamicObjects;

	
		InterfaceObjectCollector() {
			fInterfaceObjects = new HashMap<TDBInterfaceObject, CteValue>();
			// Seeded with the dynamic objects already registered for IN and OUT, so they are not
			// added to the delegate a second time.
			fDynamicObjects = new HashSet<TDBDynamic>();
			fDynamicObjects.addAll(fTestStepDelegate.getDynamicObjects(IFPass.IN));
			fDynamicObjects.addAll(fTestStepDelegate.getDynamicObjects(IFPass.OUT));
			TDBTestobject tdb_testobject = fTreeNodeManger.getTDBTestObject();

			// All visiting happens in the constructor, so creating a collector changes the
			// delegate's dynamic objects.
			for (TDBObject i : tdb_testobject.getInputs()) {
				i.accept(this);
			}
			for (TDBObject i : tdb_testobject.getOutputs()) {
				i.accept(this);
			}
		}
	
		Map<TDBInterfaceObject, CteValue> getInterfaceObject() {
			return fInterfaceObjects;
		}

		@Override
		public boolean visitPointer(TDBPointer tdb_object) {
			TDBInterfaceObject tdb_target = fTestStepDelegate.getPointerTarget(tdb_object);
			TDBValue tdb_value = fTestStepDelegate.getValue(tdb_object);
			
			// A pointer with both a target and a value gets a pointer value; a pointer with a
			// value only gets a plain value; a pointer without a value is skipped.
			if (tdb_target != null && tdb_value != null) {
				fInterfaceObjects.put(tdb_object, new CtePointerValueImpl(CteTreeNodeImpl.this, tdb_value, tdb_target));	
				addDynamicObject(tdb_object);
			} else if (tdb_value != null) {
				fInterfaceObjects.put(tdb_object, new CteValueImpl(CteTreeNodeImpl.this, tdb_value));	
				addDynamicObject(tdb_object);
			}
			return false;
		}

		@Override
		public boolean visitScalar(TDBScalar tdb_object) {
			return doVisitScalarOrEnum(tdb_object);
		}

		@Override
		public boolean visitEnum(TDBEnum tdb_object) {
			return doVisitScalarOrEnum(tdb_object);
		}

		private boolean doVisitScalarOrEnum(TDBInterfaceObject tdb_object) {
			TDBValue tdb_value = fTestStepDelegate.getValue(tdb_object);
			
			if (tdb_value != null) {
				// A CteValue from the delegate is stored as it is; other values are wrapped for
				// the enclosing node.
				if (tdb_value instanceof CteValue) {
					fInterfaceObjects.put(tdb_object, (CteValue)tdb_value);
				} else {
					fInterfaceObjects.put(tdb_object, new CteValueImpl(CteTreeNodeImpl.this, tdb_value));
				}
				addDynamicObject(tdb_object);
			}
			return false;
		}

		/**
		 * Each dynamic object is registered once. An output object also registers its linked
		 * object recursively, and because an object is recorded before its link is followed, a
		 * link that leads back to an object already seen stops the recursion.
		 */
		private void addDynamicObject(TDBInterfaceObject tdb_object) {
			if (tdb_object.isDynamicObject()) {
				TDBDynamic tdb_dynamic = tdb_object.getDynamicObject();
				if (!fDynamicObjects.contains(tdb_dynamic)) {
					IFPass passing = DataType.Input == tdb_dynamic.getDataType() ? IFPass.IN : IFPass.OUT;
					fDynamicObjects.add(tdb_dynamic);
					fTestStepDelegate.addDynamicObject(passing, tdb_dynamic);
					if (IFPass.OUT == passing) {
						tdb_dynamic = tdb_dynamic.getLink();
						if (tdb_dynamic != null) {
							// output objects also register their linked dynamic object
							addDynamicObject(tdb_dynamic);
						}
					}
				}
			}
		}
	}

	public void setModified() {
		fTestStepDelegate.setModified();
	}

	/**
	 * Prints a trace line to standard error. The collector's side effects happen even when it
	 * finds no values, and the step is marked modified only when at least one value was collected.
	 */
	public void prepareSave() {
		System.err.printf("prepareSave(name='%s', id=%d)\n", fItem.getName(), getId());
		if (!new InterfaceObjectCollector().getInterfaceObject().isEmpty()) {
			setModified();
		}
	}

	TDBTestStep getTDBTestStep() {
		return fTestStepDelegate;
	}

	public boolean hasData(TDBArray tdb_object) {
		return fTestStepDelegate.hasData(tdb_object);
	}

	/**
	 * A tree node never reports itself as executed, and commitActual is rejected.
	 */
	public boolean isExecuted() {
		return false;
	}

	public TDBTestData getTestData() {
		return fTestStepDelegate.getTestData();
	}

	public void setTestData(TDBTestData testdata) {
		fTestStepDelegate.setTestData(testdata);
	}

	public void fixAdvancedStubVectors() {
		fTestStepDelegate.fixAdvancedStubVectors();
	}

	/**
	 * Shows the raw item id, not the negated value returned by getId.
	 */
	public String toString() {
		return String.format("%s [%d]", fItem.getName(), fItem.getId());
	}
}
