/*
 * A pointer target that stands in the tree for what a pointer refers to: it either wraps an
 * existing interface object or carries only an address name with type and value ids. It holds no
 * data of its own, so loading, resetting, saving and evaluating do nothing, hasData is false and
 * isComplete is true. getTargetDataType reports Interface when an object is wrapped and Address
 * otherwise, which lets TDBPointerImpl tell the two kinds apart.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBPointerTarget;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBType;
import com.obbebex.tessy.tdb.database.DataType;

import java.util.Set;

class TDBPointerTargetImpl extends TDBInterfaceObjectImpl implements TDBPointerTarget
{
	private final TDBInterfaceObject      fTDBObject;
	private final long                    fTypeId;
	private long                   fValueId;
	
	/**
	 * Constructor for simple pointer targets.
	 */
	TDBPointerTargetImpl(TDBInterfaceObject tdb_object)
	{
		super(tdb_object.getTestObject(), tdb_object.getQualifiedName());
		fTDBObject = tdb_object;

		fTypeId = tdb_object.getInterfaceObject().getId();
		// The ids are copied once, so later changes to the wrapped object's value id are not
		// reflected here.
		fValueId = tdb_object.getValueId();
	}
	
	/**
	 * Constructor for address targets.
	 */
	TDBPointerTargetImpl(String name, long type_id, long value_id)
	{
		// Address targets have no test object and no wrapped object, so getTargetObject returns
		// null for them.
		super(null, name);
		
		fTDBObject = null;
		fTypeId = type_id;
		fValueId = value_id;
	}
	
	@Override
	public long getValueId()
	{
		return fValueId;
	}
	
	@Override
	public long getTypeId()
	{
		return fTypeId;
	}

	@Override
	boolean isComplete(DataType data_type)
	{
		return true;
	}
	
	@Override
	public void resetValueId()
	{
		// After a reset, getValueId returns 0 instead of the value id set at construction.
		fValueId = 0;
	}

	@Override
	public boolean hasData()
	{
		return false;
	}
	
	@Override
	public boolean hasData(TDBTestdataProvider provider)
	{
		return false;
	}

	@Override
	void loadData(long value_id)
	{
	
	}

	@Override
	public void resetValue()
	{
		
	}

	@Override
	Set<TestDataState> saveData(long value_id, boolean actual)
	{
		return null;
	}
	
	@Override
	public String getDeclaration()
	{
		return getName();
	}
	
	@Override
	public void evaluate()
	{
	}

	@Override
	public TDBType getTargetDataType()
	{
		if (fTDBObject != null)
		{
			return TDBType.Interface;
		}
		return TDBType.Address;
	}

	@Override
	public TDBInterfaceObject getTargetObject()
	{
		return fTDBObject;
	}

	@Override
	public String getTargetName()
	{
		return getName();
	}
}
