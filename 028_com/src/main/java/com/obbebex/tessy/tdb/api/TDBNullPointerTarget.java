/*
 * Pointer target for the NULL pointer, carrying no data. Its queries answer null, false or 0,
 * apart from the name-based ones, getValueId and getTargetDataType, and all mutators have empty
 * bodies. getName returns "NULL", and getDeclaration, getQualifiedName and getTargetName each
 * return it through getName, so a declaration built from this target reads NULL. Next to
 * TDBIgnoreValueTarget it differs only in that name and in getValueId answering 0 instead of 1.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.database.DataType;

/**
 * Pointer target representing the NULL pointer.
 */
public class TDBNullPointerTarget implements TDBPointerTarget
{
    @Override
    public void evaluate()
    {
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
    public IFObject getInterfaceObject()
    {
        return null;
    }

    @Override
    public String getQualifiedName()
    {
        return getName();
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

    /**
     * Answers 0, the same as getTypeId, while TDBIgnoreValueTarget answers 1 here.
     */
    @Override
    public long getValueId()
    {
        return 0;
    }

    @Override
    public TDBVariable getVariable()
    {
        return null;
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
    public void resetValue()
    {
    }

    @Override
    public void resetValueId()
    {
    }

    @Override
    public void setValue(TDBValue value)
    {
    }

    @Override
    public void setValueId(long value_id)
    {
    }

    /**
     * Returns false and never calls the visitor, so this node contributes nothing to a visit.
     */
    @Override
    public boolean accept(TDBNodeVisitor visitor)
    {
        return false;
    }

    @Override
    public TDBObject addChild(TDBObject child)
    {
        return null;
    }

    @Override
    public void addChildren(TDBObjectList children)
    {
    }

    /**
     * Returns null, not an empty list, so code walking the children must check for null.
     */
    @Override
    public TDBObjectList getChildren()
    {
        return null;
    }

    @Override
    public DataType getDataType()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "NULL";
    }

    @Override
    public TDBObject getParent()
    {
        return null;
    }

    @Override
    public void setParent(TDBObject parent)
    {
    }

    @Override
    public TDBType getType()
    {
        return null;
    }

    @Override
    public void removeChild(TDBObject child)
    {
    }

    @Override
    public void setChildren(TDBObjectList children)
    {
    }

    @Override
    public TDBType getTargetDataType()
    {
        return TDBType.Other;
    }

    public boolean isDynamicObject()
    {
        return false;
    }

    public boolean isUnionComponent()
    {
        return false;
    }

    public TDBDynamic getDynamicObject()
    {
        return null;
    }

    public TDBInterfaceObject getUnionComponent()
    {
        return null;
    }

    /**
     * Returns null because no object sits behind a NULL pointer; code reading the target must
     * handle null.
     */
    @Override
    public TDBInterfaceObject getTargetObject()
    {
        return null;
    }

    @Override
    public TDBTestobject getTestObject()
    {
        return null;
    }

    @Override
    public String getTargetName()
    {
        return getName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obbebex.tessy.tdb.api.TDBInterfaceObject#isArrayObject()
     */
    public boolean isArrayObject()
    {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obbebex.tessy.tdb.api.TDBInterfaceObject#getArrayObject()
     */
    public TDBArray getArrayObject()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.obbebex.tessy.tdb.api.TDBInterfaceObject#getArrayElementObject()
     */
    public TDBArrayElement getArrayElementObject()
    {
        return null;
    }

    /**
     * Ignores min_or_max and returns null for any argument.
     */
    public String getMinMaxValue(String min_or_max)
    {
        return null;
    }

}
