/*
 * A value tied to one union component, given as object and index.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBUnionComponentValue extends TDBValue {

	public TDBInterfaceObject getComponent();
	
	public int getComponentIndex();

}
