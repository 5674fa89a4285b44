/*
 * Describes one column of imported data by a name and an IFPass direction. Most members of the
 * interface object contract are placeholders that return null, 0 or false, or do nothing.
 * getDataType turns the direction into a DataType. An interface object can be linked with
 * setfInterfaceObject. Once linked, min/max lookups are passed to it; until then the argument
 * comes back unchanged.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBImportDataColumn;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBType;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBVariable;
import com.obbebex.tessy.tdb.database.DataType;

public class TDBImportDataColumnImpl implements TDBImportDataColumn {

    /**
     * The name and direction are set only by the constructor and come back unchanged through
     * getName and getPassing.
     */
    private String fName;
    private IFPass fPassing;
    /**
     * Stays null until setfInterfaceObject is called, and getMinMaxValue uses it only when it is
     * set.
     */
    private TDBInterfaceObject fInterfaceObject = null;
    
    TDBImportDataColumnImpl(final String name, final IFPass passing) {
        fName = name;
        fPassing = passing;
    }

    @Override
    public TDBTestobject getTestObject() {
        return null;
    }

    /**
     * No value id is stored, so this returns 0 even after setValueId is called.
     */
    @Override
    public long getValueId() {
        return 0;
    }

    @Override
    public void setValueId(final long valuId) {
    }

    @Override
    public void resetValueId() {
    }

    @Override
    public long getTypeId() {
        return 0;
    }

    @Override
    public TDBValue getValue() {
        return null;
    }

    @Override
    public boolean hasData() {
        return false;
    }

    @Override
    public boolean hasData(final TDBTestdataProvider dataProvider) {
        return false;
    }

    @Override
    public void setValue(final TDBValue value) {
    }

    @Override
    public IFObject getInterfaceObject() {
        return null;
    }

    @Override
    public String getDeclaration() {
        return null;
    }

    @Override
    public String getIds() {
        return null;
    }

    @Override
    public TDBVariable getVariable() {
        return null;
    }

    @Override
    public void resetValue() {
        
    }

    @Override
    public void evaluate() {
        
    }

    @Override
    public String getQualifiedName() {
        return null;
    }

    @Override
    public boolean isDynamicObject() {
        return false;
    }

    @Override
    public boolean isUnionComponent() {
        return false;
    }

    @Override
    public TDBDynamic getDynamicObject() {
        return null;
    }

    @Override
    public TDBInterfaceObject getUnionComponent() {
        return null;
    }

    @Override
    public boolean isArrayObject() {
        return false;
    }

    @Override
    public TDBArray getArrayObject() {
        return null;
    }

    @Override
    public TDBArrayElement getArrayElementObject() {
        return null;
    }

    @Override
    public TDBType getType() {
        return null;
    }

    @Override
    public DataType getDataType() {
        // IN becomes Input and OUT becomes Expected. Any other direction, or a null one, gives
        // null, so callers must handle a column that has no data type.
        if (fPassing == IFPass.IN)  {
            return DataType.Input;
        } else if (fPassing == IFPass.OUT) {
            return DataType.Expected;
        }
        return null;
    }

    @Override
    public TDBObject getParent() {
        return null;
    }

    @Override
    public void setParent(final TDBObject parent) {
        
    }

    @Override
    public TDBObject addChild(final TDBObject node) {
        return null;
    }

    @Override
    public void removeChild(final TDBObject node) {
        
    }

    /**
     * Returns null rather than an empty list, so code walking the tree must check for null before
     * it iterates.
     */
    @Override
    public TDBObjectList getChildren() {
        return null;
    }

    @Override
    public void setChildren(final TDBObjectList tdbObjectList) {
        
    }

    @Override
    public void addChildren(final TDBObjectList children) {
        
    }

    /**
     * The visitor is never called, and false is returned.
     */
    @Override
    public boolean accept(final TDBNodeVisitor nodeVisitor) {
        return false;
    }

    @Override
    public String getName() {
        return fName;
    }
    
    public IFPass getPassing() {
        return fPassing;
    }
    
    @Override
    public String toString() {
        // Wraps the name and direction in angle brackets joined by a colon, so that columns can be
        // told apart in logs.
        return new StringBuilder("<")
            .append(fName)
            .append(":")
            .append(fPassing)
            .append(">")
            .toString();
    }

    @Override
    public TDBInterfaceObject getfInterfaceObject() {
        return fInterfaceObject;
    }

    @Override
    public void setfInterfaceObject(final TDBInterfaceObject interfaceObject) {
        // Passing null unlinks the column, and getMinMaxValue then returns its argument unchanged
        // again.
        fInterfaceObject = interfaceObject;

    }
    
    @Override
	public String getMinMaxValue(final String min_or_max) {
		// With no linked object the argument comes back unchanged; for example, passing "max"
		// returns "max". With a linked object the call goes to that object.
		return (fInterfaceObject == null) ? min_or_max : fInterfaceObject.getMinMaxValue(min_or_max);
	}


}
