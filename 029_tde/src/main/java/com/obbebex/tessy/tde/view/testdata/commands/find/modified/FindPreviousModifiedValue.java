package com.obbebex.tessy.tde.view.testdata.commands.find.modified;

/**
 * The "Find Previous Modified Value" command.
 */
public class FindPreviousModifiedValue extends FindModifiedValue {

    /**
     * Searches backward through the matrix.
     */
    @Override
    protected boolean isReverseDirection() {
        return true;
    }

}
