package com.obbebex.tessy.idb.api.types;

/**
 * Common base of normal and recursive pointers.
 */
public interface IFPointerBase extends IFObject {
	/** returns always NOT NULL. To find out if a target exists, use validTarget() */
	public IFObject getTarget();
	public IFObject getFinalTarget();
	/** gets the id of the target */
	public int getTargetId();
	/**
	 * Number of dereferences needed to reach the final target.
	 */
	public int getDerefCount();
}
