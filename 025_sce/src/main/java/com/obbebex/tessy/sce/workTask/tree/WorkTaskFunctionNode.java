/*
 * Heads a work task in the tree, labelled with its function's name and showing whether it is time
 * based or segment based. Its value cannot be set. Dropped functions are admitted only when they
 * pass the work-task candidate check.
 */
package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.TimeBasedWorkTask;
import com.obbebex.tessy.sce.api.WorkTask;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.sce.workTask.WorkTaskCandidateState;
import com.obbebex.tessy.sce.workTask.WorkTaskHelper;

public class WorkTaskFunctionNode extends AbstractWorkTaskTreeNode {

    public static final String TIME_BASED = "Time Based";
    public static final String SEGMENT_BASED = "Segment Based";

    public WorkTaskFunctionNode(SCETreeNode parent, WorkTask worktask) {
        super(parent, worktask);
    }

    /**
     * Anything that is not a TimeBasedWorkTask, including a null task, reports as segment based.
     */
    public String getValue() {
        if (getWorkTask() instanceof TimeBasedWorkTask) {
            return TIME_BASED;
        }
        return SEGMENT_BASED;
    }

    public String getName() {
        return getWorkTask().getFunction().getName();
    }

    public void setValue(String value) {
        throw new RuntimeException("You can not change method name at this place.");
    }

    @Override
    public DropType accept(TessyTreeItem drag) {
        if (drag instanceof Function) {
            // The user object must be a TestObject or null. When no factory is found, the function
            // drop is refused.
            ScenarioFactory factory = ScenarioFactory.getInstance((TestObject) getUserObject());
            if (factory != null) {
                if (WorkTaskHelper.getWorkTaskCandidateState((Function) drag, factory.getScenarioProject()) == WorkTaskCandidateState.OK) {
                    return DropType.INSERT_BEFORE;
                }
            }


        } else if (drag instanceof WorkTaskFunctionNode) {
            // Another function node is accepted with no candidate check.
            return DropType.INSERT_BEFORE;
        }
        return DropType.NO_DROP;
    }
}
