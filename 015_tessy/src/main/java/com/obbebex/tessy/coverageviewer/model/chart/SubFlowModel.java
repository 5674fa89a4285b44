package com.obbebex.tessy.coverageviewer.model.chart;

/**
 * Sub flow model class representing a stand alone flow unit. Combining such
 * units might result for special cases in coverage calculation over several
 * functions or files.
 */
public class SubFlowModel extends SequenceModel {

    public SubFlowModel(final String functionID) {
        super(functionID);
    }

    @Override
    public boolean isInitial() {
        // A sub flow never starts a flow itself and is never terminal, regardless of its children.
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

}
