/*
 * Builds the tree node for a database object: createTreeObject picks a node class from the
 * object's runtime type, and interface objects are split further by their type kind so that
 * structures, unions, pointers and arrays get their own node classes. Objects of no handled type
 * produce null, so callers need to check the result before adding it to a parent.
 */
package com.obbebex.tessy.tie.view.model;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.types.IFObject;

public class TreeObjectFactory {

	/**
	 * The IFObject test runs first, so an object that is also a function or define is built as an
	 * interface node; caller is passed on only to function nodes.
	 */
	public static TreeObject createTreeObject(TreeParent parent, IDBObject idb_object, IDBFunction caller) {
		if (idb_object instanceof IFObject) {
			return createIFObject(parent, (IFObject) idb_object);
		}
		if (idb_object instanceof IDBFunction) {
			return createIDBFunction(parent, (IDBFunction) idb_object, caller);
		}
		if (idb_object instanceof IFDefine) {
			return new DefineObject(parent, idb_object);
		}
		return null;
	}

	private static TreeObject createIFObject(TreeParent parent, IFObject if_object) {
		switch (if_object.getType()) {
		case ENUM:
			// only global enum types are expanded like structures
			if (if_object.getScope() == IFScope.GLOBALTYPE) {
				return new StructureObject(parent, if_object);
			} else {
				return new TreeObject(parent, if_object);
			}
		case STRUCT:
		case UNION:
			return new StructureObject(parent, if_object);
		case POINTER:
		case RPOINTER:
			return new PointerObject(parent, if_object);
		case ARRAY:
			return new ArrayObject(parent, if_object);
		default:
			return new TreeObject(parent, if_object);
		}
	}

	private static TreeObject createIDBFunction(TreeParent parent, IDBFunction idb_function, IDBFunction caller) {
		return new FunctionObject(parent, idb_function, caller);
	}

}
