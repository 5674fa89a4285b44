package com.obbebex.tessy.idb.api.compare;

import com.obbebex.tessy.idb.api.types.IFObject;

public interface IFCmpObject extends IFObject, IDBCmpObject{
	
	/**
	 * Returns whether the pairing was accepted; invertOK is passed through to the implementation.
	 */
	boolean assign(IFObject ifObject, boolean invertOK);

	IFObject getAssigned();

	/**
	 * Helper method for templates. Do not use for anything else!!! 
	 * @param assignedObject
	 */
	void setAssigned(IFObject assignedObject);

	/**
	 * Use to copy information from compared to new object
	 * @param other
	 */
	void copyAssignment(IFCmpObject other);

	
}
