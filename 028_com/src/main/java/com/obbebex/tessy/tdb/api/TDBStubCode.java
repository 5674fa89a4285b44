/*
 * Stub code for one IDBFunction: editable body and declarations strings, inherited and overwritten
 * flags, and copying from another instance.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IDBFunction;

public interface TDBStubCode {


	IDBFunction getFunction();

	boolean isInherited();

	boolean isOverwritten();

	String getBody();

	void setBody(String body);

	String getDeclarations();

	void setDeclarations(String declarations);

	void copy(TDBStubCode tdbStubCode);

}
