/*
 * Stands for a function node in the test data tree that holds no values of its own. Its loading,
 * saving, resetting and evaluating do nothing. Its data checks always report false, and saveData
 * returns null rather than a set of states.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBFunction;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.Set;

public class TDBFunctionImpl extends TDBInterfaceObjectImpl implements TDBFunction {

    @Override
	void loadData(final long appId) {

	}
	
	/* package */ TDBFunctionImpl(final TDBObject parent, final IFObject ifObject) {
		super(parent, ifObject);
	}
	
	public TDBFunctionImpl(final TDBTestobject tdb_testobject, final DataType dataType, final IFObject ifObject) {
		super(tdb_testobject, dataType, ifObject);
	}
	
	/**
	 * Reports false for every data type.
	 */
	@Override
	boolean isComplete(final DataType type) {
		return false;
	}

	@Override
	public void resetValue() {

	}

	@Override
	Set<TestDataState> saveData(final long appId, final boolean saveToDatabase) {
		return null;
	}

	@Override
	public void evaluate() {
	}

	@Override
	public boolean hasData() {
		return false;
	}

	@Override
	public boolean hasData(final TDBTestdataProvider dataProvider) {
		return false;
	}

	
}
