/*
 * Base for tree nodes that each show one property of a work task as a fixed label and a string
 * value. Subclasses convert between that string and the task's own field.
 */
package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.sce.api.WorkTask;

public abstract class AbstractWorkTaskTreeNode extends SCETreeNode {
    private WorkTask workTask;

    public AbstractWorkTaskTreeNode(SCETreeNode parent, WorkTask workTask) {
        super(parent);
        this.workTask = workTask;
    }

    public void setWorkTask(WorkTask workTask) {
        this.workTask = workTask;
    }

    public WorkTask getWorkTask() {
        return workTask;
    }

    /**
     * Returns -1 when the parent is null or not an SCETreeNode. It also returns -1 when the
     * parent's list does not hold this node.
     */
    public int getPositionInParent() {
        TessyTreeItem parent = getParent();
        if (parent instanceof SCETreeNode) {
            return ((SCETreeNode) parent).getChildren().indexOf(this);
        }
        return -1;
    }

    @Override
    public abstract String getName();

    /**
     * Refuses every drop unless a subclass overrides this.
     */
    @Override
    public DropType accept(TessyTreeItem drag) {
        return DropType.NO_DROP;
    }

    public abstract String getValue();

    public abstract void setValue(String value);
}
