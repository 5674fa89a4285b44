package com.obbebex.tessy.tde.view.testdata.commands.find.failed;

/**
 * The "Find Next Failed Value" command.
 */
public class FindNextFailedValue extends FindFailedValue {

    /**
     * Searches forward through the matrix.
     */
    @Override
    protected boolean isReverseDirection() {
        return false;
    }
}
