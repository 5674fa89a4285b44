/*
 * Represents a variable with id, name, type name, passing direction and a string value, built
 * either from an IFObject or from explicit fields. getDisplay turns the value into display text
 * through define lookup, enum constant names or the raw value, and caches the text until setValue
 * changes the value.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.types.IFEnum;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.sce.api.Variable;

/**
 * Implementierung von {@link Variable}
 * 
 * 
 */
public class VariableImpl implements Variable {

    private long   id;
    private String name;
    private String typeName;
    private String value;
    private IFPass ifPassing;
    /**
     * Null for variables built from explicit fields, which turns off the define and enum lookups
     * in getDisplay.
     */
    private IFObject ifObject;
    /**
     * Cached display text, with null meaning it must be computed again.
     */
    protected String  fDisplay;

    public VariableImpl(IFObject ifObject) {

        // Copies id, name, type and passing from the object and keeps the object for later
        // lookups.
        this.id = ifObject.getId();
        this.name = ifObject.getName();
        this.typeName = ifObject.getTypeName();
        this.ifPassing = ifObject.getPassing();
        this.ifObject = ifObject;

        this.value = "";
        this.fDisplay = null;
    }

    public VariableImpl(long id, String name, String typename,
            IFPass passing) {
        this.id = id;
        this.name = name;
        this.typeName = typename;
        this.ifPassing = passing;
        this.ifObject = null;

        this.value = "";
        this.fDisplay = null;

    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return typeName;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getDisplay() {
        // Example: for "7#FOO" the name of define 7 is shown if found, else "FOO"; for an enum
        // with value "2" the name of constant 2 is shown.
        if( fDisplay==null ) {
            // 1. value of the form "<define id>#<define name>"
            if( value.contains("#") ) {
                // A define id is read from the part before '#'; a value such as "#" gives an empty
                // array, so id 0 is used, and a non-numeric part is no define, so the value is shown.
                try {
                    String[] values = value.split("#");
                    int id = (values.length>0 ? Integer.parseInt(values[0]) : 0);
                    IFDefine define = (ifObject!=null ? ifObject.getParentDB().getIDBDatabase().getDefines().findById(id) : null);
                    if( define!=null ) {
                        fDisplay= define.getName();
                    }
                    else if( values.length>1 ) {
                        fDisplay= values[1];
                    }
                }
                catch(NumberFormatException e) {
                    // retain status
                }
            }

            // 2. enum with integer reference
            if( ifObject instanceof IFEnum ) {
                try {
                    int iValue = Integer.parseInt(value);
                    fDisplay= ((IFEnum)ifObject).getConstName(iValue);
                }
                catch(NumberFormatException e) {
                    // retain status
                }
            }

            // 3. set value
            if( fDisplay==null ) {
                // Also reached when a lookup yields null, so the raw value is the fallback.
                fDisplay= value;
            }
        }
        return fDisplay;
    }

    @Override
    public String setValue(String value) {
        // Clearing the cache makes the next getDisplay compute the text from the new value.
        this.value = value;
        this.fDisplay= null;
        return this.value;
    }

    @Override
    public IFPass getPassing() {
        return ifPassing;
    }

    @Override
    public boolean isIN() {
        // INOUT counts as input here and as output in isOUT.
        if (ifPassing == IFPass.IN || ifPassing == IFPass.INOUT)
            return true;
        else
            return false;
    }

    @Override
    public boolean isOUT() {
        if (ifPassing == IFPass.OUT || ifPassing == IFPass.INOUT)
            return true;
        else
            return false;
    }

    @Override
    protected VariableImpl clone() {
        VariableImpl clone = null;
        // A copy made from the IFObject takes the object's name and type again, so changes made
        // through setName or setType are not carried over.
        if (ifObject != null) {
            clone = new VariableImpl(ifObject);
        } else {
            clone = new VariableImpl(id, name, typeName, ifPassing);
        }
        
        // Only the value is copied; the display text is computed again on demand.
        clone.setValue(value);
        
        return clone;
    }

    @Override
    public IFObject getIfObject() {
        return ifObject;
    }
    
    protected void setName(String name) {
        this.name = name;
    }

    protected void setType(String type) {
        this.typeName = type;
    }
    
    
}
