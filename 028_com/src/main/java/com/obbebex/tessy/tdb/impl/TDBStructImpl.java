/*
 * Represents a composite test data object whose work is handed to its children. Loading, saving,
 * resetting and evaluating run on every child, with each child getting the struct's value id.
 * Completeness needs every child complete, while having data needs only one child with data. Names
 * are resolved as dot-separated paths: find matches the first segment against the struct's own
 * name and passes the rest to findChild, which descends into nested arrays and other complex
 * objects.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBComplexObject;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBStruct;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.Iterator;
import java.util.Set;

class TDBStructImpl extends TDBInterfaceObjectImpl implements TDBStruct {

	TDBStructImpl(TDBTestobject tdb_testobject, DataType data_type, IFStruct if_object) {
		super(tdb_testobject, data_type, (IFObject) if_object);
	}

	TDBStructImpl(TDBObject parent, IFStruct if_object) {
		super(parent, (IFObject) if_object);
	}

	@Override
	void loadData(long value_id) {
		fValueId = value_id;
		// Children are cleared before reloading, and each child's loadData then fills its own
		// value for the same id.
		resetValue();
		for(TDBObject i : fChildren) {
			((TDBInterfaceObjectImpl)i).loadData(fValueId);
		}
	}

	@Override
	boolean isComplete(DataType data_type) {
		for(TDBObject i : fChildren) {
			// Stops at the first incomplete child, so a struct with no children counts as
			// complete.
			if (!((TDBInterfaceObjectImpl)i).isComplete(data_type)) return false;
		}
		return true;
	}

	@Override
	public void resetValue() {
		for(TDBObject i : fChildren) {
			((TDBInterfaceObjectImpl)i).resetValue();
		}
	}

	@Override
	Set<TestDataState> saveData(long value_id, boolean actual) {
		fValueId = value_id;		
		for (TDBObject i : fChildren) {
			((TDBInterfaceObjectImpl)i).saveData(value_id, actual);
		}
		return null;
	}

	@Override
	public boolean hasData() {
		for(TDBObject i : fChildren) {
			// Returns true as soon as one child holds data, so a partly filled struct counts as
			// having data.
			if (((TDBInterfaceObjectImpl)i).hasData()) return true;
		}
		return false;
	}

	@Override
	public boolean hasData(TDBTestdataProvider provider) {
		if (null != fChildren) {
			for(TDBObject i : fChildren) {
				if (((TDBInterfaceObjectImpl)i).hasData(provider)) return true; 
			}
		}
		return false;
	}

	@Override
	public String getQualifiedName () {
		// Computed once and cached. Under an interface object parent, the name is the parent's
		// qualified name plus "." and this name, so parent "s" and name "a" give "s.a". An unnamed
		// struct takes the parent's name unchanged.
		if (null == fQualifiedName)
		{ 
			String my_name = getName();
			if (fParent instanceof TDBInterfaceObject) {
				this.fQualifiedName = ((TDBInterfaceObject)fParent).getQualifiedName();
				if (null != my_name) { 
					this.fQualifiedName += "." + my_name;
				}
			}
			else {
				this.fQualifiedName = my_name;
			}
		}
		return this.fQualifiedName;
	}

	@Override
	public void evaluate() {
		if (null != fChildren) {
			Iterator<TDBObject> i = fChildren.iterator();
			while (i.hasNext()) {
				((TDBInterfaceObject)i.next()).evaluate();
			}
		}
	}

	@Override
	public TDBInterfaceObject find(String name) {
		// The part before the first dot must equal this struct's name, or the struct must be
		// unnamed, and the remainder is searched among the children. For example "s.a.b" on struct
		// "s" searches "a.b". A name with no dot yields null.
		int dot = name.indexOf(".");
		if (-1 != dot)
		{
			String me = name.substring(0, dot);
			String rest = name.substring(dot + 1);
			String my_name = getName();
			if (null == my_name || my_name.equals(me)) {
				return findChild(rest);			
			}
		}		
		return null;
	}

	private TDBInterfaceObject findChild(String name) {
		// With no dot, scalar, pointer, enum and union children match by exact name, while arrays
		// are searched through their own find. With a dot, the first segment selects a complex
		// child and the whole name goes to its find. For arrays only the part before '[' is
		// compared, so "arr[2].x" matches array "arr". The first match in child order wins.
		String prefix = null;
		if (name.contains(".")) {
			prefix = name.split("\\.")[0];
		}
		for(TDBObject i : getChildren()) {
			if (null == prefix) {		
				if (i instanceof TDBScalar) {
					if (i.getName().equals(name)) return (TDBInterfaceObject)i;
				} else if (i instanceof TDBPointer) {
					if (i.getName().equals(name)) return (TDBInterfaceObject)i;
				} else if (i instanceof TDBEnum) {
					if (i.getName().equals(name)) return (TDBInterfaceObject) i;
				} else if (i instanceof TDBArray) {
					TDBInterfaceObject result = ((TDBArray)i).find(name);
					if (null != result) return result;
				} else if (i instanceof TDBUnion) {
					if(i.getName().equals(name)) return (TDBInterfaceObject) i;
				}
			} else if (i instanceof TDBComplexObject) {
				if (i instanceof TDBArray) {
					int index = prefix.indexOf('[');
					if (-1 != index) {
						String array_name = prefix.substring(0, index);
						if (i.getName().equals(array_name)) { 
							return ((TDBComplexObject) i).find(name);
						}					
					}
				} else {
					if (i.getName().equals(prefix)) {
						return ((TDBComplexObject) i).find(name);
					}
				}
			}
		}
		return null;
	}
}
