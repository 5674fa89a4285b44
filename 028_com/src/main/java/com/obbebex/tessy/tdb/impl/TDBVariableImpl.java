/*
 * Wraps a TDBInterfaceObject as a variable, delegating saving, reset, completeness and display
 * text to it.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBVariable;
import com.obbebex.tessy.tdb.database.DataType;

class TDBVariableImpl implements TDBVariable {
	private final TDBInterfaceObject fInterfaceObject;
	
	TDBVariableImpl(TDBInterfaceObject object) {
		fInterfaceObject = object;
	}
	
	/**
	 * The data root is ignored and data is written rather than only checked; the casts require the
	 * wrapped object to be a TDBInterfaceObjectImpl.
	 */
	@Override
	public void saveData(final TDBTestobject dataRoot, final long value_id) {
		((TDBInterfaceObjectImpl)fInterfaceObject).saveData(value_id, false);
	}

	@Override
	public void resetValue() {
		fInterfaceObject.resetValue();
	}

	@Override
	public TDBInterfaceObject getInterfaceObject() {
		return fInterfaceObject;
	}
	
	@Override
	public String toString() {
		return fInterfaceObject.getDeclaration();
	}

	@Override
	public boolean isComplete(DataType type) {
		return ((TDBInterfaceObjectImpl)fInterfaceObject).isComplete(type);
	}
}
