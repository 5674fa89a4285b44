package com.obbebex.tessy.coverageviewer.model.chart;

/**
 * Flow model representation of a case label inside a switch statement.
 */
public class CaseModel extends LabelModel {

    /**
     * The label id text is parsed as an integer by LabelModel, so it must hold a decimal number.
     */
    public CaseModel(final String functionID, final String labelIdText, final String labelString) {
        super(functionID, labelIdText, labelString);
    }
}
