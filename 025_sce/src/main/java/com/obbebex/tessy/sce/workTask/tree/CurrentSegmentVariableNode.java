/*
 * Shows and edits the name of a segment-based work task's current-segment variable as plain text.
 */
package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.tessy.sce.api.SegmentBasedWorkTask;

public class CurrentSegmentVariableNode extends AbstractWorkTaskTreeNode {
    private SegmentBasedWorkTask workTask;

    public CurrentSegmentVariableNode(SCETreeNode parent, SegmentBasedWorkTask workTask) {
        super(parent, workTask);
        this.workTask = workTask;
    }

    public String getName() {
        return "Current Segment Variable Name";
    }

    public String getValue() {
        return workTask.getActualSegmentVariableName();
    }

    /**
     * No conversion and no check: the text is handed to the setter as it is, including empty text.
     */
    public void setValue(String value) {
        workTask.setActualSegmentVariableName(value);
    }
}
