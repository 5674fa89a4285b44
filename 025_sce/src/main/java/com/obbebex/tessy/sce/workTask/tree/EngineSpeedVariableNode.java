/*
 * Shows and edits the name of a segment-based work task's engine speed variable as plain text.
 */
package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.tessy.sce.api.SegmentBasedWorkTask;

public class EngineSpeedVariableNode extends AbstractWorkTaskTreeNode {
    private SegmentBasedWorkTask workTask;

    public EngineSpeedVariableNode(SCETreeNode parent, SegmentBasedWorkTask workTask) {
        super(parent, workTask);
        this.workTask = workTask;
    }

    public String getName() {
        return "Engine Speed Variable Name";
    }

    public String getValue() {
        return workTask.getEngineSpeedVariableName();
    }

    /**
     * No conversion and no check: the text goes to the setter unchanged, so an empty string is
     * stored as empty.
     */
    public void setValue(String value) {
        workTask.setEngineSpeedVariableName(value);
    }
}
