package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.tessy.sce.api.SegmentBasedWorkTask;

/**
 * setValue throws NumberFormatException on non-integer text; the value is not range-checked.
 */
public class SegmentCountNode extends AbstractWorkTaskTreeNode {
    private SegmentBasedWorkTask workTask;

    public SegmentCountNode(SCETreeNode parent, SegmentBasedWorkTask workTask) {
        super(parent, workTask);
        this.workTask = workTask;
    }

    public String getName() {
        return "Segment Count";
    }

    public String getValue() {
        return Integer.toString(workTask.getSegmentCount());
    }

    public void setValue(String value) {
        workTask.setSegmentCount(Integer.parseInt(value));
    }
}
