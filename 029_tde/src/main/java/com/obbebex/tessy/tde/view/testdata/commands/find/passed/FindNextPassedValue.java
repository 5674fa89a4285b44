package com.obbebex.tessy.tde.view.testdata.commands.find.passed;

/**
 * The "Find Next Passed Value" command.
 */
public class FindNextPassedValue extends FindPassedValue {

    /**
     * Searches forward through the matrix.
     */
    @Override
    protected boolean isReverseDirection() {
        return false;
    }
}
