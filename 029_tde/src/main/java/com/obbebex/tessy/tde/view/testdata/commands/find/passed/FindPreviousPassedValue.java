package com.obbebex.tessy.tde.view.testdata.commands.find.passed;

/**
 * The "Find Previous Passed Value" command.
 */
public class FindPreviousPassedValue extends FindPassedValue {

    /**
     * Searches backward through the matrix.
     */
    @Override
    protected boolean isReverseDirection() {
        return true;
    }

}
