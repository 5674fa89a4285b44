package com.obbebex.tessy.coverageviewer.model.chart;

/**
 * Special model for label points. This either corresponds directly to a normal label
 * in the source, or to a target of a switch statement.
 */
public class LabelModel extends FlowModel {

    private int iLabelID = -1;

    public LabelModel(final String functionID, final String labelIdText,
                      final String labelString) {
        super(functionID, labelString);
        // The label id is required: a null or non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        iLabelID = Integer.parseInt(labelIdText);
    }

    @Override
    public boolean isInitial() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    public int getLabelID() {
        return iLabelID;
    }

}
