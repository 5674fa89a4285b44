package com.obbebex.tessy.idb.api.compare;

/**
 * How an old function was matched to a new one; reported by getAssignMode on the compare database
 * and on IDBCmpFunction.
 */
public enum IDBAssignMode {
	/**
	 * Reuse Function. Exactly same function name. 
	 */
	REUSE, 
	/**
	 * Reuse of function  in same file.           
	 */
	SAME_MODULE, 
	/**
	 *  Function reused from another test object in same file. 
	 */
	OTHER_MODULE;
}
