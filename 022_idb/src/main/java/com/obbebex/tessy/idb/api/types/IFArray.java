/*
 * Exposes an array's dimensions, element type and dimension count, plus a switch to use it as a
 * pointer.
 */
package com.obbebex.tessy.idb.api.types;

import java.util.ArrayList;

public interface IFArray extends IFObject {
	public ArrayList<IFObject> getDimensions();
	public IFObject getArrayType();
	public boolean useAsPointer();
	public void setUseAsPointer(boolean use);
	public IFPointer getPointer();
	
	public int getNumberDimensions();
}
