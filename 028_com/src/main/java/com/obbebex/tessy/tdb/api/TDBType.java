/*
 * Seven constants; reordering them changes their ordinal values.
 */
package com.obbebex.tessy.tdb.api;

public enum TDBType {
	Global, Parameter, Return, Dynamic, Interface, Address, Other;
}
