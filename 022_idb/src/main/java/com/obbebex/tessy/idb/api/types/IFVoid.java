/*
 * Marker interface for the void type, declaring no members.
 */
package com.obbebex.tessy.idb.api.types;

public interface IFVoid extends IFObject {
	
}
