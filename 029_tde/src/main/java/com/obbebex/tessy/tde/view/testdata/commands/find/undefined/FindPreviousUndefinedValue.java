package com.obbebex.tessy.tde.view.testdata.commands.find.undefined;

/**
 * The "Find Previous Undefined Value" command.
 */
public class FindPreviousUndefinedValue extends FindUndefinedValue {

    /**
     * Searches backward through the matrix.
     */
    @Override
    protected boolean isReverseDirection() {
        return true;
    }

}
