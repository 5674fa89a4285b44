/*
 * Shows and edits a segment-based work task's initial crank shaft position as decimal text.
 */
package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.tessy.sce.api.SegmentBasedWorkTask;

public class InitalCrankShaftPositionNode extends AbstractWorkTaskTreeNode {
    private SegmentBasedWorkTask workTask;

    public InitalCrankShaftPositionNode(SCETreeNode parent, SegmentBasedWorkTask workTask) {
        super(parent, workTask);
        this.workTask = workTask;
    }

    public String getName() {
        return "Initial Crank Shaft Position";
    }

    public String getValue() {
        return Integer.toString(workTask.getInitialCrankShaftPosition());
    }

    /**
     * Text such as "" or "7.5" makes Integer.parseInt throw NumberFormatException before the
     * setter runs. The position is kept and the exception propagates.
     */
    public void setValue(String value) {
        workTask.setInitialCrankShaftPosition(Integer.parseInt(value));
    }
}
