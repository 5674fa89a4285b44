package com.obbebex.tessy.idb.api.compare;

/**
 * Struct under comparison; compatibleAssignment checks a candidate pairing before it is made.
 */
public interface IFCmpStruct extends IFCmpObject{

	/**
	 * Check if declaration and assignment is compatible.
	 * @param ifCmpStruct
	 * @return
	 */
	boolean compatibleAssignment(IFCmpStruct ifCmpStruct);

}
