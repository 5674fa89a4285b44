package com.obbebex.tessy.idb.api.compare;

/**
 * IDB dialog
 */
public enum IFCmpResult {
	/**
	 * Result of comparing a single type object, as opposed to the database-wide IDBCmpResult.
	 */
	EQUAL,
	NOT_EQUAL, 
	/** Like EQUAL, but new elements has added members. Can be handled via SmartMerge Mechanism */
	MERGEABLE;
}
