package com.obbebex.tessy.views.plot.model;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.plots.SignalType;
import com.obbebex.tessy.idb.api.types.IFObject;

/**
 * <p>
 * Wraps a {@link PlotParameter} within a tree that is used at plot
 * configuration view.
 * 
 */
public class VariableObject extends TreeParent {

    public VariableObject(PlotObject parent, PlotParameter object) {
        super(parent, object);
    }

    public PlotParameter getPlotParameter() {
        return (PlotParameter) object;
    }

    @Override
    public long getId() {
        return ((PlotParameter) object).getIFObject().getId();
    }

    /**
     * calculates current passing of variable, e.g. <br>
     * - IN<br>
     * - OUT<br>
     * - INOUT -> returns passing of {@link PlotParameter}<br>
     * - null -> if NOT plottable passing
     */
    public IFPass getPassing() {

        PlotParameter parameter = (PlotParameter) object;

        IFObject ifObject = parameter.getIFObject();

        // A null passing makes this switch throw.
        switch (ifObject.getPassing()) {
        case IN:
            return IFPass.IN;
        case INOUT:
            // For INOUT the plot parameter's chosen passing decides.
            return parameter.getPassing();
        case OUT:
            return IFPass.OUT;

        default:
            return null;
        }
    }

    /*
     * Util stuff
     */

    @Override
    public String toString() {
        return ((PlotParameter) super.object).getIFObject().getQualifiedName(
                true);
    }

    public boolean isScalar() {
        return ((PlotParameter) object).isScalar();
    }

    public boolean isArray() {
        return ((PlotParameter) object).isArray();
    }

    public SignalObject getSignalObject(SignalType signalType) {

        // searching below children for corresponding signal object

        for (TreeObject object : children) {

            // wrong castings should not arise

            if (!(object instanceof SignalObject)) {
                continue;
            }
            SignalObject signalObject = (SignalObject) object;

            Signal signal = signalObject.getSignal();

            if (signal.getType() == signalType) {
                return signalObject;
            }
        }

        return null;
    }

    /*
     * Visibility methods
     */

    /**
     * @return something is under this variable visible
     */
    public boolean getVisible() {

        for (TreeObject e : children) {
            // Assumes every child is a SignalObject; any other child type throws
            // ClassCastException.
            if (((SignalObject) e).getVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return everything is visible
     */
    public boolean getAllVisible() {

        for (TreeObject e : children) {
            if (!((SignalObject) e).getVisible()) {
                return false;
            }
        }
        // With no children, this returns true while getVisible returns false.
        return true;
    }

    /**
     * @return some sub tree elements are visible, but not all!
     */
    public boolean getPartiallyVisible() {

        // at least one child (e.g. signal) is visible but not all
        if (getVisible() && !getAllVisible()) {
            return true;
        }
        return false;
    }

    public void setAllVisible(boolean value) {
        for (TreeObject e : children) {
            ((SignalObject) e).setVisible(value);
        }
    }
}
