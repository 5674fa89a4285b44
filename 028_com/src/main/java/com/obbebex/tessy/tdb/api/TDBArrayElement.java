/*
 * Declares an orderable array element exposing its array type and dimension.
 */
package com.obbebex.tessy.tdb.api;

public interface TDBArrayElement extends TDBComplexObject, TDBInterfaceObject, Comparable<TDBArrayElement> 
{
	public TDBInterfaceObject getArrayType();
	
	public int[] getDimension();
}
