package com.obbebex.tessy.idb.api.types;

/**
 * One dimension of an array, seen as its own object so its size can be changed per dimension.
 */
public interface IFArrayDimension extends IFObject {
	public boolean isSizeKnown();
	/// returns the dimension size, can be <=0 if it is unknown
	public int getSize();
	/// returns the default size of the dimension
	public int getDefaultSize();
}
