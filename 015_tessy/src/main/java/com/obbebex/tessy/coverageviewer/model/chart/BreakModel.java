package com.obbebex.tessy.coverageviewer.model.chart;

/**
 * Flow model representation of the break statement.
 */
public class BreakModel extends GotoModel {

    /**
     * The null label id leaves the target label id at -1; a break jump carries no target label.
     */
    public BreakModel(final String functionID) {
        super(functionID, null, "break");
    }

}
