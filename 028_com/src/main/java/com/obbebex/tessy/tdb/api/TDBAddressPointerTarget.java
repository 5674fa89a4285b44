/*
 * Represents a pointer target that is only a named address. The name given to the constructor is
 * its only state, and getName, getDeclaration, getQualifiedName and getTargetName all return it.
 * The object itself reports TDBType.Other, while what it points to reports TDBType.Address. Every
 * other accessor returns null, 0 or false, and every setter or mutator does nothing, so code
 * walking a TDBObject tree must handle a null value, variable, parent and child list for this kind
 * of target.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.database.DataType;

public class TDBAddressPointerTarget implements TDBPointerTarget
{
	/**
	 * Stored as given, so a null name is returned unchanged by every name-based accessor.
	 */
	final String fName;

	public TDBAddressPointerTarget(final String value)
	{
		fName = value;
	}

	@Override
	public TDBTestobject getTestObject()
	{
		return null;
	}

	@Override
	public long getValueId()
	{
		return 0;
	}

	@Override
	public void setValueId(long value_id)
	{
	}

	@Override
	public void resetValueId()
	{
	}

	@Override
	public long getTypeId()
	{
		return 0;
	}

	@Override
	public TDBValue getValue()
	{
		return null;
	}

	@Override
	public boolean hasData()
	{
		return false;
	}

	@Override
	public boolean hasData(TDBTestdataProvider test_data_set_provider)
	{
		return false;
	}

	@Override
	public void setValue(TDBValue tbd_value)
	{
	}

	@Override
	public IFObject getInterfaceObject()
	{
		return null;
	}

	@Override
	public String getDeclaration()
	{
		return getName();
	}

	@Override
	public String getIds()
	{
		return null;
	}

	@Override
	public TDBVariable getVariable()
	{
		return null;
	}

	@Override
	public void resetValue()
	{
	}

	@Override
	public void evaluate()
	{
	}

	@Override
	public String getQualifiedName()
	{
		return getName();
	}

	@Override
	public boolean isDynamicObject()
	{
		return false;
	}

	@Override
	public boolean isUnionComponent()
	{
		return false;
	}

	@Override
	public boolean isArrayObject()
	{
		return false;
	}

	@Override
	public TDBDynamic getDynamicObject()
	{
		return null;
	}

	@Override
	public TDBInterfaceObject getUnionComponent()
	{
		return null;
	}

	@Override
	public TDBArray getArrayObject()
	{
		return null;
	}

	@Override
	public TDBArrayElement getArrayElementObject()
	{
		return null;
	}

	/**
	 * The object itself reports Other; only getTargetDataType marks it as an address.
	 */
	@Override
	public TDBType getType()
	{
		return TDBType.Other;
	}

	@Override
	public DataType getDataType()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return fName;
	}

	@Override
	public TDBObject getParent()
	{
		return null;
	}

	@Override
	public void setParent(TDBObject tdb_parent)
	{
	}

	@Override
	public TDBObject addChild(TDBObject child)
	{
		return null;
	}

	@Override
	public void removeChild(TDBObject child)
	{
	}

	@Override
	public TDBObjectList getChildren()
	{
		return null;
	}

	@Override
	public void setChildren(TDBObjectList children)
	{
	}

	@Override
	public void addChildren(TDBObjectList children)
	{
	}

	/**
	 * Returns false without calling the visitor, so a visitor never sees this node.
	 */
	@Override
	public boolean accept(TDBNodeVisitor visitor)
	{
		return false;
	}

	@Override
	public TDBInterfaceObject getTargetObject()
	{
		return null;
	}

	@Override
	public TDBType getTargetDataType()
	{
		return TDBType.Address;
	}

	@Override
	public String getTargetName()
	{
		return getName();
	}

	@Override
	public String getMinMaxValue(String min_or_max)
	{
		return null;
	}
}
