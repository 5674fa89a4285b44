package com.obbebex.tessy.views.plot.model;

import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.plots.SignalType;

import java.util.Set;

/**
 * <p>
 * Model wrapper to any {@link TreeObject} representing a {@link Signal} within
 * a configuration view.
 * 
 */
public class SignalObject extends TreeObject {

    /** currently a signal highlighted */
    protected boolean highlighted;

    /**
     * @param parent
     *            {@link VariableObject} under which this {@link SignalObject}
     *            will be added
     * @param object
     *            wrapped {@link Signal}
     */
    public SignalObject(VariableObject parent, Signal object) {
        // The parent constructor already adds this node to parent's children.
        super(parent, object);

        // Set visible depended on supported signal type

        // Signal must be disabled if type is unsupported from plot parameter

        PlotParameter parameter = parent.getPlotParameter();
        // A signal type not in the parameter's set is disabled at creation, overriding any earlier
        // enabled state of the same Signal.
        Set<SignalType> signalTypes = parameter.getSignalTypes();

        boolean enableSignal = signalTypes.contains(object.getType());
        object.setEnabled(enableSignal);
    }

    public Signal getSignal() {
        return (Signal) object;
    }

    @Override
    public long getId() {
        return ((Signal) object).getId();
    }

    @Override
    public String toString() {
        return ((Signal) object).getTypeName();
    }

    public boolean getVisible() {
        return getSignal().isEnabled();
    }

    public void setVisible(boolean visible) {
        // Visibility lives on the wrapped Signal, so all tree nodes sharing that Signal show the
        // same state.
        getSignal().setEnabled(visible);
    }

}
