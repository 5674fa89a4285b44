package com.obbebex.tessy.idb.api.compare;

public enum IDBCmpState {

	/**
	 * Object is up to date and can be handled like that. (Name, Enum, Struct, Function, etc.)
	 */
	CURRENT, 
	
	/**
	 * Object is not up to date. Used for any Object within Database. Used for all objects in database which are not linked, after result.
	 */	 
	NEW, 
	
	/**
	 * Object is obsolete. Old object was deleted. Used for Function. Is added to the old database structure.
	 */
	OBSOLETE, 
	
	/** 
	 * Object is equal, but need to be updated (received from master). If some objects are assigned, these must be resolved. 
	 */
	OUT_OF_SYNC, 
	HIDDEN_STATE_CHANGED;
	
	/**
	 * Maps stored ordinals 0 to 3 back to a state. HIDDEN_STATE_CHANGED, ordinal 4, is not mapped
	 * and throws like any other value. Reordering the constants breaks stored data.
	 */
	public static IDBCmpState fromOrdinal(int o){
		switch(o){
			case 0: return IDBCmpState.CURRENT;
			case 1: return IDBCmpState.NEW;
			case 2: return IDBCmpState.OBSOLETE;
			case 3: return IDBCmpState.OUT_OF_SYNC;
		}
		throw new IndexOutOfBoundsException("Invalid ordinal for idb.FunctionState");
	}
}
