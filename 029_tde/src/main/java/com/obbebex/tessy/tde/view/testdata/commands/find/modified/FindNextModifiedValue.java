package com.obbebex.tessy.tde.view.testdata.commands.find.modified;

/**
 * The "Find Next Modified Value" command.
 */
public class FindNextModifiedValue extends FindModifiedValue {

    /**
     * Searches forward through the matrix.
     */
    @Override
    protected boolean isReverseDirection() {
        return false;
    }
}
