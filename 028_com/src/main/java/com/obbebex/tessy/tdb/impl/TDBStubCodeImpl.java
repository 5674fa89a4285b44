/*
 * Holds the code body and declarations of a stub for one function, with flags telling whether the
 * code is inherited or overwritten. The function and both flags are fixed at construction. Body
 * and declarations can be replaced through setters or copied from another instance.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.tdb.api.TDBStubCode;

public class TDBStubCodeImpl implements TDBStubCode {

	private final IDBFunction fFunction;
	private final boolean fInherited;
	private final boolean fOverwritten;
		
	private String fBody;
	private String fDeclarations;

	/**
	 * Declarations start unset and are filled only through setDeclarations or copy.
	 */
	TDBStubCodeImpl(IDBFunction function, String body, boolean inherited, boolean overwritten) {
		this.fFunction = function;
		this.fInherited = inherited;
		this.fOverwritten = overwritten; 
		this.fBody = body;
	}

	@Override
	public void copy(TDBStubCode stub_code) {
		// Only body and declarations are copied; the function and flags stay this object's own.
		// Any other TDBStubCode implementation raises a RuntimeException, and null fails at
		// getClass with a NullPointerException.
		if (stub_code instanceof TDBStubCodeImpl) {
			TDBStubCodeImpl _stub_code = (TDBStubCodeImpl)stub_code;
			this.fBody = _stub_code.fBody;
			this.fDeclarations = _stub_code.fDeclarations;
		} else {
			throw new RuntimeException(String.format("copy operation not support for %s", stub_code.getClass().getName()));
		}
	}

	@Override
	public IDBFunction getFunction() {
		return fFunction;
	}

	@Override
	public String getBody() {
		return fBody;
	}

	@Override
	public boolean isInherited() {
		return fInherited;
	}

	@Override
	public boolean isOverwritten() {
		return fOverwritten;
	}

	@Override
	public void setBody(String value) {
		this.fBody = value;		
	}

	@Override
	public String getDeclarations() {
		return this.fDeclarations;
	}

	@Override
	public void setDeclarations(String value) {
		this.fDeclarations = value;		
	}
}
