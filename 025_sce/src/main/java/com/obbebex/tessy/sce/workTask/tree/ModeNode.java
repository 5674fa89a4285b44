/*
 * Shows and edits a time-based work task's mode number as decimal text.
 */
package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.tessy.sce.api.TimeBasedWorkTask;

public class ModeNode extends AbstractWorkTaskTreeNode {
    private TimeBasedWorkTask worktask;

    public ModeNode(SCETreeNode parent, TimeBasedWorkTask worktask) {
        super(parent, worktask);
        this.worktask = worktask;


    }

    /**
     * Only a NumberFormatException from the getter becomes "-"; any other exception propagates.
     */
    public String getValue() {
        try {
            return Integer.toString(worktask.getMode());
        } catch (NumberFormatException e) {
            return "-";
        }
    }

    /**
     * Bad text such as "x" is caught and its stack trace printed. The mode keeps its old value and
     * the caller sees no error.
     */
    public void setValue(String value) {
        try {
            worktask.setMode(Integer.parseInt(value));
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    public String getName() {
        return "Mode";
    }
}
