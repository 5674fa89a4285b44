/*
 * Marks a scalar type object and redeclares its size query.
 */
package com.obbebex.tessy.idb.api.types;

public interface IFScalar extends IFObject {
	public int getSize();
}
