/*
 * Builds tree items for the comparison view from database objects and picks the concrete item
 * class from the kind of object. Compare objects get the compare item classes and all other
 * objects the plain interface classes. For variables the choice is ordered: a global-type enum
 * outside any struct becomes an enum item, then anything that resolves to a struct through arrays
 * and pointers becomes a struct item, and the rest become scalar items.
 */
package com.obbebex.tessy.ida.view.model;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IFCmpDefine;
import com.obbebex.tessy.idb.api.compare.IFCmpObject;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.idb.api.types.IFStruct;
import com.obbebex.tessy.idb.api.types.IFStructure;

public class TreeObjectFactory {

	public static IDARootItem createRootItem(boolean newSide) {
		// A root with no parent and an empty name.
		return new IDARootItem(null, "", newSide);
	}

	public static IDARootItem createRootItem(IDARootItem parent, String name, boolean newSide) {
		return new IDARootItem(parent, name, newSide);
	}

	/**
	 * Example: an array of struct resolves through getStruct to its struct and becomes a struct
	 * item; a global-type enum that is a struct member skips the enum branch and is handled like
	 * any other variable.
	 */
	public static IDATreeItem createVariableItem(IDATreeItem parent, IFObject object, IDATreeItem[] global_structs) {
		IFType type = object.getType();
		boolean globaltype = (object.getScope() == IFScope.GLOBALTYPE);
		if (type == IFType.ENUM && globaltype && !isStructMember(object)) {
			return createEnumItem(parent, object);
		} else {
			IFStruct struct = null;
			struct = getStruct(object);
			// Under a struct item, a global-type struct declared outside any struct is shown as a
			// scalar item, so its members are not expanded again inside the parent struct.
			if (struct != null && (parent instanceof IDACmpStructItem || parent instanceof IDAIFStructureItem) && globaltype && !struct.declaredInsideStruct()) {
				struct = null; //avoid nested globaltype structs
			}
			if (struct != null) {
				return createStructItem(parent, object, struct, global_structs);
			} else {
				return createScalarItem(parent, object);
			}
		}
	}

	private static IDATreeItem createEnumItem(IDATreeItem parent, IFObject object) {
		if (object instanceof IFCmpObject) {
			return new IDACmpEnumItem(parent, (IFCmpObject)object);
		} else {
			// A plain enum is cast to IFStructure and gets no global struct list.
			return new IDAIFStructureItem(parent, object, (IFStructure)object, null);
		}
	}
	
	private static IDATreeItem createScalarItem(IDATreeItem parent, IFObject object) {
		if (object instanceof IFCmpObject) {
			return new IDACmpVariableItem(parent, (IFCmpObject)object);
		} else {
			return new IDAIFVariableItem(parent, object);
		}
	}

	private static IDATreeItem createStructItem(IDATreeItem parent, IFObject object, IFStruct struct, IDATreeItem[] global_structs) {
		if (object instanceof IFCmpObject) {
			return new IDACmpStructItem(parent, (IFCmpObject)object, struct, global_structs);
		} else {
			return new IDAIFStructureItem(parent, object, struct, global_structs);
		}
	}

	/**
	 * Unwraps arrays by element type and pointers by final target, recursively, so an array of
	 * pointers to a struct yields that struct; the item still wraps the original object.
	 */
	private static IFStruct getStruct(IFObject object) {
		if (object.isStructure()) {
			return (IFStruct)object;
		}
		IFType type = object.getType();
		if (type == IFType.ARRAY) {
			return getStruct(((IFArray) object).getArrayType());
		} else if (type == IFType.POINTER) {
			return getStruct(((IFPointer) object).getFinalTarget());
		}
		return null;
	}

	/**
	 * Walks the ancestors only, not the object itself, and stops at the first structure.
	 */
	private static boolean isStructMember(IFObject object) {
		IFObject parent = object.getParent();
		while (parent != null) {
			if (parent.isStructure()) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	public static IDACmpCalledFunctionItem createCmpCalledFunctionItem(IDATreeItem parent, IDBCmpFunction function, IDBCmpFunction caller, IDATreeItem[] global_structs) {
		return new IDACmpCalledFunctionItem(parent, function, caller, global_structs);
	}

	public static IDAIDBCalledFunctionItem createIDBCalledFunctionItem(IDATreeItem parent, IDBFunction function, IDBFunction caller) {
		return new IDAIDBCalledFunctionItem(parent, function, caller);
	}

	public static IDACmpDefineItem createCmpDefineItem(IDATreeItem parent, IFCmpDefine define) {
		return new IDACmpDefineItem(parent, define);
	}

	public static IDAIFDefineItem createIFDefineItem(IDATreeItem parent, IFDefine define) {	
		return new IDAIFDefineItem(parent, define);
	}

}
