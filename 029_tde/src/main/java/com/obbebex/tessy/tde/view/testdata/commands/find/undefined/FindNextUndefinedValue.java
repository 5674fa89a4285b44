package com.obbebex.tessy.tde.view.testdata.commands.find.undefined;

/**
 * The "Find Next Undefined Value" command.
 */
public class FindNextUndefinedValue extends FindUndefinedValue {

    /**
     * Searches forward through the matrix.
     */
    @Override
    protected boolean isReverseDirection() {
        return false;
    }
}
