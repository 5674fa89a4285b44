/*
 * Shows and edits a time-based work task's cycle time as decimal text.
 */
package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.tessy.sce.api.TimeBasedWorkTask;

public class CycleTimeNode extends AbstractWorkTaskTreeNode {
    private TimeBasedWorkTask worktask;

    public CycleTimeNode(SCETreeNode parent, TimeBasedWorkTask worktask) {
        super(parent, worktask);
        this.worktask = worktask;


    }

    /**
     * Any exception from the getter is shown as "-".
     */
    public String getValue() {
        try {
            return Integer.toString(worktask.getCycleTime());
        } catch (Exception e) {
            return "-";
        }
    }

    /**
     * Parse errors are not caught here. Text such as "abc" throws NumberFormatException to the
     * caller and leaves the cycle time unchanged.
     */
    public void setValue(String value) {
        worktask.setCycleTime(Integer.parseInt(value));
    }

    public String getName() {
        return "Cycle Time";
    }
}
