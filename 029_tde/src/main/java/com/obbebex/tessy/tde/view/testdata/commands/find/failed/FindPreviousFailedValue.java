package com.obbebex.tessy.tde.view.testdata.commands.find.failed;

/**
 * The "Find Previous Failed Value" command.
 */
public class FindPreviousFailedValue extends FindFailedValue {

    /**
     * Searches backward through the matrix.
     */
    @Override
    protected boolean isReverseDirection() {
        return true;
    }
}
