package com.obbebex.tessy.coverageviewer.model.chart;

/**
 * Model representation of the return statement. This is a terminal model,
 * and it can be used for representing a function exit.
 */
public class ReturnModel extends FlowModel {

    /**
     * False for the constructors without the flag, so only the boolean constructor can mark an end
     * point.
     */
    private boolean endPoint = false;

    public ReturnModel(final String functionID) {
        super(functionID, null);
    }

    public ReturnModel(final String functionID, boolean isEndPoint) {
        super(functionID, null);
        endPoint = isEndPoint;
    }

    public ReturnModel(final String functionID, final String labelString) {
        super(functionID, labelString);
    }

    @Override
    public boolean isInitial() {
        return false;
    }

    public boolean isEndPoint() {
        return endPoint;
    }

    @Override
    public boolean isTerminal() {
        return true;
    }

    public boolean hasConditions() {
        // True as soon as any source code model is attached.
        return sourceCodeModelList.size() > 0;
    }

}
