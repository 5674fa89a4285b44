/*
 * Pointer target with no data behind it. Its queries answer null, false or 0, apart from the
 * name-based ones, getValueId and getTargetDataType, and every mutator has an empty body, so calls
 * such as setValue, setParent or removeChild change nothing. getName returns the fixed text
 * "*none*", and getDeclaration, getQualifiedName and getTargetName each return that same text
 * through getName, so changing getName changes all four.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.database.DataType;

public class TDBIgnoreValueTarget implements TDBPointerTarget
{
    public void evaluate()
    {
    }

    public String getDeclaration()
    {
        return getName();
    }

    public String getIds()
    {
        return null;
    }

    public IFObject getInterfaceObject()
    {
        return null;
    }

    public String getQualifiedName()
    {
        return getName();
    }

    public long getTypeId()
    {
        return 0;
    }

    public TDBValue getValue()
    {
        return null;
    }

    /**
     * Answers 1, whereas TDBNullPointerTarget answers 0, so the value ID alone tells the two
     * targets apart.
     */
    public long getValueId()
    {
        return 1;
    }

    public TDBVariable getVariable()
    {
        return null;
    }

    public boolean hasData()
    {
        return false;
    }

    public boolean hasData(TDBTestdataProvider provider)
    {
        return false;
    }

    public void resetValue()
    {
    }

    public void resetValueId()
    {
    }

    /**
     * Discards the value; a later getValue still returns null.
     */
    public void setValue(TDBValue value)
    {
    }

    public void setValueId(long value_id)
    {
    }

    /**
     * Returns false without ever calling visitor.visit, so the visitor never sees this node
     * through this call.
     */
    public boolean accept(TDBNodeVisitor visitor)
    {
        return false;
    }

    public TDBObject addChild(TDBObject child)
    {
        return null;
    }

    public void addChildren(TDBObjectList children)
    {
    }

    /**
     * Returns null rather than an empty TDBObjectList, so code walking the children must check for
     * null before iterating.
     */
    public TDBObjectList getChildren()
    {
        return null;
    }

    public DataType getDataType()
    {
        return null;
    }

    public String getName()
    {
        return "*none*";
    }

    public TDBObject getParent()
    {
        return null;
    }

    public void setParent(TDBObject parent)
    {
    }

    public TDBType getType()
    {
        return null;
    }

    public void removeChild(TDBObject child)
    {
    }

    public void setChildren(TDBObjectList children)
    {
    }

    /**
     * TDBType.Other is returned even though getType and getDataType both return null.
     */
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

    public TDBInterfaceObject getTargetObject()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.obbebex.tessy.tdb.api.TDBInterfaceObject#getTestObject()
     */
    public TDBTestobject getTestObject()
    {
        return null;
    }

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

    public String getMinMaxValue(String min_or_max)
    {
        return null;
    }

}
