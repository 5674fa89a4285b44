/*
 * Models an if/else node as a flow container that stores its then and else branches as children.
 * Each branch's position is kept in an index that stays -1 when that branch is absent. The label
 * string also serves as the condition text, wrapped in a LogicalExpression. The node is terminal
 * only when both branches exist and each of them is terminal.
 */
package com.obbebex.tessy.coverageviewer.model.chart;

import com.obbebex.tessy.coverageviewer.model.code.SourceCodeDataModel;

public class ConditionalModel extends FlowContainerModel {
    private LogicalExpression logicalExpression;
    private int thenBranchIdx = -1;
    private int elseBranchIdx = -1;
    private boolean bSyntheticElse = false;

    public ConditionalModel(final String functionID, final String labelString,
                            final FlowModel thenBranch) {
        this(functionID, labelString, thenBranch, null);
    }

    public ConditionalModel(final String functionID, final String labelString,
                            final FlowModel thenBranch, final FlowModel elseBranch) {
        super(functionID, labelString);
        // The label may be null, as the three-argument constructor passes null, so the condition's
        // display string can be null.
        logicalExpression = new LogicalExpression(labelString);

        // The then branch is added first, so the else branch's index depends on it: new
        // ConditionalModel(id, "x>0", null, elseFlow) leaves thenBranchIdx at -1 and sets
        // elseBranchIdx to 0.
        if (thenBranch != null) {
            addChildImpl(thenBranch);
            thenBranchIdx = getChildCount() - 1;
        }

        if (elseBranch != null) {
            addChildImpl(elseBranch);
            elseBranchIdx = getChildCount() - 1;
        }

    }

    public ConditionalModel(final String functionID,
                            final FlowModel thenBranch, final FlowModel elseBranch) {
        this(functionID, null, thenBranch, elseBranch);
    }

    public LogicalExpression getCondition() {
        return logicalExpression;
    }

    public boolean hasThenBranch() {
        return thenBranchIdx >= 0;
    }

    public FlowModel getThenBranch() {
        if (!hasThenBranch()) {
            return null;
        }
        return getChild(thenBranchIdx);
    }

    public boolean hasElseBranch() {
        return elseBranchIdx >= 0;
    }

    public FlowModel getElseBranch() {
        if (!hasElseBranch()) {
            return null;
        }
        return getChild(elseBranchIdx);
    }

    @Override
    public boolean isInitial() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        // With a branch missing, control can fall through to the next sibling, so the node cannot
        // be terminal.
        if (!hasThenBranch() || !hasElseBranch()) {
            return false;
        }

        final FlowModel thenBranch = getThenBranch();
        final FlowModel elseBranch = getElseBranch();

        if (thenBranch.isTerminal() && elseBranch.isTerminal()) {
            return true;
        }

        return false;

    }

    @Override
    public SourceCodeDataModel getSourceCodeModel() {
        return super.getSourceCodeModel();
    }

    /**
     * The flag is only stored here, and no branch is added or changed by it.
     */
    public void setElseSynthetic(boolean bSynthetic) {
        bSyntheticElse = bSynthetic;
    }

    public boolean getElseSynthetic() {
        return bSyntheticElse;
    }

}
