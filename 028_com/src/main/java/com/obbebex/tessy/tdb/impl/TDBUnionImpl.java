/*
 * Represents a union in the test data, holding one selected component among its member children.
 * Loading reads the stored value as a member type id and picks the matching component; saving
 * writes the selected component's type id and then saves that component under the same value id.
 * The member list is rebuilt on each call from the children, filtered by passing direction unless
 * the union itself is irrelevant. getChildren exposes only the selected member, while name lookup
 * searches every child.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBComplexObject;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.Set;

class TDBUnionImpl extends TDBInterfaceObjectImpl implements TDBUnion {

	/**
	 * Null means no explicit choice; getSelectedComponent then falls back to the first component
	 * without storing it.
	 */
	TDBInterfaceObjectImpl fSelectedComponent;

	/**
	 * Constructor for root (Top) union contained by Testobject
	 * 
	 * @param tdb_testobject
	 *            the owner Testobject
	 * @param data_type
	 *            the data type (INPUT or EXPECTED)
	 * @param if_object
	 *            the interface object
	 */
	TDBUnionImpl(TDBTestobject tdb_testobject, DataType data_type, IFStructure if_object) {
		super(tdb_testobject, data_type, if_object);
	}

	/**
	 * Constructor for sub-unions (contained by DataObject)
	 * 
	 * @param parent
	 *            this object's parent (DataObject)
	 * @param if_object
	 *            the interface object
	 */
	TDBUnionImpl(TDBObject parent, IFStructure if_object) {
		super(parent, if_object);
	}

	@Override
	void loadData(long value_id) {
		fValueId = value_id;
		resetValue();
		TestDatabase database = (TestDatabase) getTestObject().getTestDatabase();
		// Dynamic objects translate the interface type id through their owning dynamic object
		// before the value is loaded.
		int id = isDynamicObject() ? ((TDBDynamicImpl) getDynamicObject()).mapTypeId(fIFObject.getId()) : fIFObject
				.getId();
		fTDBValue = TDBValueImpl.load(database, fDataType, fValueId, id);
		if (null != fTDBValue) {
			String value = fTDBValue.getValue(fDataType);
			if (null != value) {
				// The stored string is parsed as a type id, so a non-numeric value throws
				// NumberFormatException. An id that matches no component still yields the
				// component at index 0, or null when there are none.
				fSelectedComponent = getChildByTypeId(Long.parseLong(value));
				// The selected member loads under the union's own value id, so union and member
				// share one value row id.
				if (null != fSelectedComponent)
					fSelectedComponent.loadData(fValueId);
			}
		} else {
			// With nothing stored, index 0 is chosen, or null when the component list is empty.
			setSelectedComponent(0);
		}
	}

	@Override
	boolean isComplete(DataType data_type) {
		// With no selectable component the union counts as complete.
		boolean result = true;
		TDBObject selected = getSelectedComponent();
		if (null != selected)
			result = ((TDBInterfaceObjectImpl) selected).isComplete(data_type);
		return result;
	}

	@Override
	public void resetValue() {
		// Clears the selection and every child's value, so a following loadData starts from a
		// blank state.
		fTDBValue = null;
		fSelectedComponent = null;
		if (null != fChildren) {
			for (TDBObject i : fChildren) {
				((TDBInterfaceObjectImpl) i).resetValue();
			}
		}
	}

	@Override
	public boolean hasData() {
		TDBInterfaceObject selected = (TDBInterfaceObject) getSelectedComponent();
		if (null != selected)
			return selected.hasData();
		return false;
	}

	@Override
	public boolean hasData(TDBTestdataProvider provider) {
		TDBInterfaceObject selected = (TDBInterfaceObject) getSelectedComponent();
		if (null != selected)
			return selected.hasData(provider);
		return false;
	}

	/**
	 * Save value to DB
	 * 
	 * @param value_id
	 *            id of value
	 * @return always null
	 */
	Set<TestDataState> saveData(long value_id, boolean actual) {
		fValueId = value_id;
		TestDatabase database = (TestDatabase) getTestObject().getTestDatabase();
		// Without an explicit choice the first component is saved, matching what
		// getSelectedComponent reports.
		TDBInterfaceObjectImpl selected_component = (null == fSelectedComponent) ? getChildByIndex(0)
				: fSelectedComponent;
		// No components means nothing is written, neither for the union nor for any child.
		if (null == selected_component)
			return null;
		String _selected_component = Long.toString(selected_component.getTypeId());

		// Saving actual results on expected data stores them as Actual. Input data stays Input
		// even when actual is true.
		DataType type = ((actual) && (fDataType == DataType.Expected)) ? DataType.Actual : fDataType;

		if (null == fTDBValue) {
			fTDBValue = new TDBValueImpl(type, _selected_component);
		} else {
			if (type == DataType.Expected) {
				fTDBValue.setExpectedValue(_selected_component);
			} else if (type == DataType.Input) {
				fTDBValue.setInputValue(_selected_component);
			} else if (type == DataType.Actual) {
				// The Actual branch copies the value's current expected value, not the freshly
				// computed type id.
				fTDBValue.setActualValue(this, null, fTDBValue.getExpectedValue(this, null));
			}
		}
		fTDBValue.save(database, type, value_id, this);
		// The member is saved after the union's value, under the same value id.
		selected_component.saveData(fValueId, actual);
		return null;
	}

	@Override
	public String getQualifiedName() {
		// The name is computed once and cached. For example, a parent qualified as "s" and a union
		// named "u" give "s.u"; an unnamed union takes the parent's name alone.
		if (null == this.fQualifiedName) {
			String name = getName();
			if (fParent instanceof TDBInterfaceObject) {
				this.fQualifiedName = ((TDBInterfaceObject) fParent).getQualifiedName();
				if (null != name)
					this.fQualifiedName = this.fQualifiedName + "." + name;
			} else {
				this.fQualifiedName = name;
			}
		}
		return this.fQualifiedName;
	}
	
	public TDBObjectList getComponents() {
		//test if the union itself is irrelevant
		boolean irre = getInterfaceObject().getPassing() == IFPass.IRRELEVANT;
		// An irrelevant union lists all its children regardless of their passing direction.
		if(irre) return new TDBObjectListImpl(fChildren);

		TDBObjectListImpl components = new TDBObjectListImpl();
		if (null != fChildren) {
			for (TDBObject i : fChildren) {
				IFPass passing = ((TDBInterfaceObject) i).getInterfaceObject().getPassing();
				// Input data keeps IN members; Expected and Actual data keep OUT members.
				if (DataType.Input == fDataType) {
					if (passing.isIN())	components.add(i);
				}
				else {
					if (passing.isOUT())components.add(i);
				}
			}
			return components;
			
		}
		return components;
	}
	
	public String[] getComponentNames() {
    	TDBObjectList components = getComponents();
    	String[] result = new String[components.size()];
    	for (int i = 0; i < result.length; i++) {
			result[i] = components.get(i).getName();
		}
    	return result;
	}
	
	public TDBObjectList getChildren() {
		// Holds at most one entry, the selected member, so generic traversals see only that
		// branch.
		TDBObjectList children = new TDBObjectListImpl(1);
		TDBObject selected = getSelectedComponent();
		if (null != selected)
			children.add(selected);
		return (children);
	}
	
	public TDBObject getSelectedComponent() {
		// The fallback to the first component is returned but not stored, so it follows later
		// changes to the component list.
		if (null == fSelectedComponent) {
			TDBObjectList components = getComponents();
			if (!components.isEmpty())
				return getComponents().get(0);
		}
		return fSelectedComponent;
	}
	
	public void setSelectedComponent(int index) {
		TDBObjectList components = getComponents();
		// An out-of-range index clears the selection, which makes getSelectedComponent report the
		// first component again.
		if (index >= 0 && index < components.size())
			fSelectedComponent = (TDBInterfaceObjectImpl) components.get(index);
		else
			fSelectedComponent = null;
	}

	public void evaluate() {
		((TDBInterfaceObjectImpl)getSelectedComponent()).evaluate();
	}

	/**
	 * Get index to specified type id
	 * @param type_id the requested type id
	 * @return the index in the components if found, otherwise 0
	 */
	private int typeid2index(long type_id) {
		TDBObjectList components = getComponents();
		// A miss also returns 0, so a missing id cannot be told apart from a match at index 0.
		int result = 0;
		for (TDBObject i : components) {
			if (type_id == ((TDBInterfaceObjectImpl)i).getTypeId())
				return result;
			result++;
		}
		return 0;
	}
	
	private TDBInterfaceObjectImpl getChildByIndex(int index) {
		TDBObjectList components = getComponents();
		if (index >= 0 && index < components.size()) {
			return (TDBInterfaceObjectImpl)components.get(index);
		}
		return null;
	}

	private TDBInterfaceObjectImpl getChildByTypeId(long type_id) {
		return getChildByIndex(typeid2index(type_id));
	}
	
	public TDBInterfaceObject find(String name) {
		// Requires a dotted name whose first segment is this union's name; an unnamed union
		// accepts any first segment. For example, "u.a.b" on union "u" searches "a.b" among the
		// children, and a name without a dot returns null.
		int dot = name.indexOf(".");
		if (-1 != dot) {
			String me = name.substring(0, dot);
			String rest = name.substring(dot + 1);
			String my_name = getName();
			if (null != my_name) {
				if (my_name.equals(me)) {
					return findChild(rest);
				} else {
					return null;
				}
			} else {
				return findChild(rest);
			}
		}
		return null;
	}

	/**
	 * Search for child by name. Child could be a scalar or a complex object with subfields
	 * 
	 * @param name
	 *            structure parts are separated by '.'. Array names are like
	 *            'array[1]'
	 * @return null if nothing found or the resulting {@link TDBInterfaceObject}
	 */
	private TDBInterfaceObject findChild(String name) {
		String prefix = null;
		if (name.contains(".")) {
			// Only the first segment is used for matching; the child receives the whole remaining
			// name.
			prefix = name.split("\\.")[0];
		}
		
		// Searches every child, not only the selected or direction-filtered components.
		for (TDBObject i : super.getChildren()) {
			if (null == prefix) {
				// Without a dot, scalars, pointers and enums must match exactly, while arrays
				// resolve indexed names such as "arr[1]" themselves.
				if (i instanceof TDBScalar) {
					if (i.getName().equals(name))
						return (TDBInterfaceObject) i;
				} else if (i instanceof TDBPointer) {
					if (i.getName().equals(name))
						return (TDBInterfaceObject) i;
				} else if (i instanceof TDBEnum) {
					if (i.getName().equals(name))
						return (TDBInterfaceObject) i;
				} else if (i instanceof TDBArray) {
					TDBInterfaceObject result = ((TDBArray) i).find(name);
					if (null != result)
						return result;
				}
			} else {
				if (i instanceof TDBComplexObject) {
					if (i.getName().equals(prefix)) {
						return ((TDBComplexObject) i).find(name);
					} else if (i instanceof TDBArray) {
						// test for array access, like "array_name[index]" 
						int indexOfBracket = prefix.indexOf('[');
						// The array test is only reached when the complex child's name differs
						// from the prefix. A prefix like "arr[2]" has its bracket at 3, so it
						// matches an array named "arr".
						if (indexOfBracket > 0 && i.getName().equals(prefix.substring(0, indexOfBracket))) {
							return ((TDBComplexObject) i).find(name);
						}
					}

				}
			}
		}
		return null;
	}

	public int getSelectedComponentIndex() {
		TDBObjectList components = getComponents();
		if (null != components && !components.isEmpty() && null != fSelectedComponent)
			return Math.max(0, components.indexOf(fSelectedComponent));
		return 0;
	}

	public int getComponentIndex(TDBObject component) {
		TDBObjectList components = getComponents();
		int result = -1; 
		// Stays -1 for an empty component list or when neither equality nor type id finds the
		// component.
		if (null != components && !components.isEmpty() && -1 == (result = components.indexOf(component))) {
			// list.indexOf uses equals for comparison, so try typeid as fall back
			int index = 0;
			long id = ((TDBInterfaceObject)component).getTypeId();
			for (TDBObject i : components) {
				if (((TDBInterfaceObject)i).getTypeId() == id) {
					return index;
				}
				index++;
			}
		}
		return result;
	}
}
