package com.obbebex.tessy.coverageviewer.model.chart;

/**
 * Flow model representation of the different goto jumping variants of statements.
 * This is inherited by the continue and break statements.
 */
public class GotoModel extends FlowModel {
    /**
     * The target label id of this goto.  This is not set in continue or
     * break!
     */
    private int iLabelID = -1;

    public GotoModel(final String functionID, final String labelIdText,
                     final String labelString) {
        super(functionID, labelString);
        if (labelIdText != null) {
            // Integer.parseInt throws NumberFormatException on text that is not a decimal integer.
            iLabelID = Integer.parseInt(labelIdText);
        }
    }

    @Override
    public boolean isInitial() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        // Every jump is terminal, so no following sibling gets connected after it.
        return true;
    }

    public int getLabelID() {
        return iLabelID;
    }

}
