/*
 * Shows and edits a time-based work task's start time as decimal text.
 */
package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.tessy.sce.api.TimeBasedWorkTask;

public class StartTimeNode extends AbstractWorkTaskTreeNode {
    private TimeBasedWorkTask worktask;

    public StartTimeNode(SCETreeNode parent, TimeBasedWorkTask worktask) {
        super(parent, worktask);
        this.worktask = worktask;


    }

    /**
     * Any exception from the getter is shown as "-".
     */
    public String getValue() {
        try {
            return Integer.toString(worktask.getStartTime());
        } catch (Exception e) {
            return "-";
        }
    }

    /**
     * Any exception, including a NumberFormatException from text like "", is caught and "Invalid
     * value!" is printed to standard output. The start time is kept.
     */
    public void setValue(String value) {
        try {
            worktask.setStartTime(Integer.parseInt(value));
        } catch (Exception e) {
            System.out.println("Invalid value!");
        }
    }

    public String getName() {
        return "Start Time";
    }
}
