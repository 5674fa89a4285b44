/*
 * Represents setting a variable to a value inside a time step by wrapping a private clone of a
 * VariableImpl and forwarding name, passing, type, value and direction queries to it. The
 * element's id is the variable's id, and toXML writes only that id and the value. clone builds a
 * parentless instance from the held variable, which the constructor clones again.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.SetVariable;

import java.io.IOException;

public class SetVariableImpl extends TimeStepChildElementImpl implements SetVariable {

    private VariableImpl variable;

    public SetVariableImpl(ScenarioElement parent, VariableImpl variable) {
        super(variable.getId(), parent);
        // A clone is stored rather than the passed instance, so setValue here acts on the clone.
        this.variable = variable.clone();
    }

    @Override
    public String getName() {
        return this.variable.getName();
    }

    public IFPass getPassing() {
        return this.variable.getPassing();
    }

    public String getType() {
        return this.variable.getType();
    }

    @Override public String getValue() {
        return this.variable.getValue();
    }

    /**
     * The display text is the value itself, not a separately formatted string.
     */
    @Override public String getDisplay() {
        return this.variable.getValue();
    }

    public boolean isIN() {
        return this.variable.isIN();
    }

    public boolean isOUT() {
        return this.variable.isOUT();
    }

    /**
     * Passes through whatever VariableImpl.setValue returns.
     */
    public String setValue(String newValue) {
        return this.variable.setValue(newValue);
    }

    @Override
    public IFObject getIfObject() {
        return null;
    }

    /**
     * Valid exactly when the value is non-empty, e.g. "" gives false and "0" gives true.
     */
    @Override
    public boolean isValid() {
        if(this.getValue().length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void toXML(XmlWriter writer, int flags) throws IOException {
        final String[] attrs = {
                XMLNames.ATTR_ID, Long.toString(getId()), XMLNames.ATTR_VALUE, ScenarioElementImpl.getString(getValue())
        };
        writer.startElement(XMLNames.ELEM_SETVARIABLE, attrs);
        writer.endElement();
    }

    @Override
    public SetVariable clone() {
        // The copy has a null parent that the caller must set; the variable is cloned again in the
        // constructor.
        return new SetVariableImpl(null, this.variable);
    }

    /**
     * Unlike the constructor, this stores the given instance without cloning it.
     */
    protected void setVariable(VariableImpl variable) {
        this.variable = variable;
    }

    public VariableImpl getVariable() {
        return this.variable;
    }
}
