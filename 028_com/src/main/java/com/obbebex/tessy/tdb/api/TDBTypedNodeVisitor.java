/*
 * Dispatches visit by the node's runtime interface to one typed method per kind. Each typed method
 * first calls the empty visitInterfaceObject hook, so subclasses can override that one hook or
 * individual typed methods. Scalars, enums and pointers return false; structs, unions, arrays and
 * dynamics return true.
 */
package com.obbebex.tessy.tdb.api;

public class TDBTypedNodeVisitor implements TDBNodeVisitor {

	@Override
	public boolean visit(TDBObject tdb_object) {

		// The first matching check wins, so an object implementing several of these interfaces
		// goes to the earliest branch.
		if(tdb_object instanceof TDBScalar)
			return visitScalar((TDBScalar) tdb_object);
		if(tdb_object instanceof TDBStruct)
			return visitStruct((TDBStruct) tdb_object);
		if(tdb_object instanceof TDBUnion)
			return visitUnion((TDBUnion) tdb_object);
		if(tdb_object instanceof TDBArray)
			return visitArray((TDBArray) tdb_object);
		// Array elements return true without reaching visitInterfaceObject.
		if(tdb_object instanceof TDBArrayElement)
			return true;
		if(tdb_object instanceof TDBPointer)
			return visitPointer((TDBPointer) tdb_object);	
		if(tdb_object instanceof TDBEnum)
			return visitEnum((TDBEnum) tdb_object);	
		if(tdb_object instanceof TDBDynamic)
			return visitDynamic((TDBDynamic) tdb_object);	
		
			// Any other object type also returns true without calling the hook.
			return true;
	}

	public boolean visitScalar(TDBScalar tdb_scalar) {
		visitInterfaceObject(tdb_scalar);
		return false;
	}

	public boolean visitEnum(TDBEnum tdb_enum) {
		visitInterfaceObject(tdb_enum);
		return false;
	}

	public boolean visitArray(TDBArray tdb_array) {
		visitInterfaceObject(tdb_array);
		return true;
	}

	public boolean visitPointer(TDBPointer tdb_pointer) {
		visitInterfaceObject(tdb_pointer);
		return false;
	}

	public boolean visitStruct(TDBStruct tdb_struct) {
		visitInterfaceObject(tdb_struct);
		return true;
	}

	public boolean visitUnion(TDBUnion tdb_union) {
		visitInterfaceObject(tdb_union);
		return true;
	}

	public boolean visitDynamic(TDBDynamic tdb_dynamic) {
		visitInterfaceObject(tdb_dynamic);
		return true;
	}

	/**
	 * Does nothing by default; override it to act on every object passed to the typed methods.
	 */
	public void visitInterfaceObject(TDBInterfaceObject tdb_interfaceObject){
	}

}
