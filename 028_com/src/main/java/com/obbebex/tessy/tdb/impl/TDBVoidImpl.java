/*
 * Represents a void interface object that carries no data: its name is empty, it never reports
 * data or completeness, and loading, saving, resetting and evaluating do nothing.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBVoid;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.Set;

public class TDBVoidImpl extends TDBInterfaceObjectImpl implements TDBVoid {

	public TDBVoidImpl(TDBTestobject parent, DataType type, IFObject object) {
		super(parent, type, object);
	}

	TDBVoidImpl(TDBObject parent, IFObject object) {
		super(parent, object);
	}	
	
	@Override
	public String getName() {
		return "";
	}

	@Override
	boolean isComplete(DataType type) {
		return false;
	}

	@Override
	void loadData(long value_id) {
		// NOP;
	}

	@Override
	public void resetValue() {
		// NOP;
	}

	/**
	 * Returns null instead of a set of data states, so callers that merge saveData results receive
	 * no states from a void object.
	 */
	@Override
	Set<TestDataState> saveData(long value_id, boolean check_only) {
		// NOP;
		return null;
	}

	@Override
	public void evaluate() {
		// NOP;
		return;
	}

	@Override
	public boolean hasData() {
		return false;
	}

	@Override
	public boolean hasData(TDBTestdataProvider provider) {
		return false;
	}
}
