package com.obbebex.tessy.coverageviewer.model.chart;

/**
 * Model of a general statement or expression in the flow of the program. This is one
 * of the general leaf node type models.
 */
public class StatementModel extends FlowModel {

    /**
     * A flag marking this model to represent a function call.
     */
    private boolean isCall;

    public StatementModel(final String functionID, final String labelString) {
        this(functionID, labelString, false);
    }

    public StatementModel(final String functionID, final String labelString, final boolean isCall) {
        super(functionID, labelString);
        this.isCall = isCall;
    }

    public boolean isCall() {
        return isCall;
    }

    @Override
    public boolean isInitial() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

}
