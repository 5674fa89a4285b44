/*
 * Shows and edits a segment-based work task's crank shaft position as decimal text.
 */
package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.tessy.sce.api.SegmentBasedWorkTask;

public class CrankShaftPositionNode extends AbstractWorkTaskTreeNode {
    private SegmentBasedWorkTask workTask;

    public CrankShaftPositionNode(SCETreeNode parent, SegmentBasedWorkTask workTask) {
        super(parent, workTask);
        this.workTask = workTask;
    }

    public String getName() {
        return "Crank Shaft Position";
    }

    public String getValue() {
        return Integer.toString(workTask.getCrankShaftPosition());
    }

    /**
     * Integer.parseInt throws NumberFormatException for text such as "" or "1.5" before the setter
     * runs. The position then stays unchanged and the exception reaches the caller.
     */
    public void setValue(String value) {
        workTask.setCrankShaftPosition(Integer.parseInt(value));
    }
}
