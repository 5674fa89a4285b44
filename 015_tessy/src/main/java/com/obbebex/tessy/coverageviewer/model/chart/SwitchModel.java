package com.obbebex.tessy.coverageviewer.model.chart;

import com.obbebex.tessy.coverageviewer.model.code.SwitchCodeDataModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Model of the switch-case statement. This includes a list of
 * possible branches, with necessary models for the case and default label
 * and their following statement sequences.
 */
public class SwitchModel extends FlowContainerModel {
    public static final String DEFAULT_CASE_LABEL = "default";

    /**
     * The condition on this switch statement.
     */
    private String switchKey;
    /**
     * Index location of the default case in the children list.
     */
    private int defaultCaseIdx = -1;
    /**
     * Case labels associated to the child models.
     */
    private List<String> caseLabels;

    /**
     * ugly C statements, which are outside of the case blocks
     */
    private SequenceModel uglyCBlock = null;

    /**
     * Initializes a new switch model.
     *
     * @param switchLabel
     *            The label on the switch statement.
     * @param caseLabels
     *            A string array containing the cases where the
     *            switch jumps to. Must not be <code>null</code>;
     *            the default case is indicated
     *            by the string constant indicated by
     *            {@link SwitchModel#DEFAULT_CASE_LABEL}.
     * @param branchFlows
     *            The flows applicable, which are connected to the
     *            case labels.
     */
    public SwitchModel(final String functionID, final SwitchCodeDataModel model, final String switchLabel,
                       final String[] caseLabels, final FlowModel[] branchFlows) {
        this(functionID, model, switchLabel, Arrays.asList(caseLabels), Arrays.asList(branchFlows));
    }

    /**
     * Initializes a new switch model.
     *
     * @param switchKey
     *            The key(condition) on the switch statement.
     * @param caseLabels
     *            A list of case labels, where the
     *            switch jumps to. Must not be <code>null</code>;
     *            the default case is indicated
     *            by the string constant indicated by
     *            {@link SwitchModel#DEFAULT_CASE_LABEL}.
     * @param branchFlows
     *            The corresponding flow models for the case labels.
     */
    public SwitchModel(final String functionID, final SwitchCodeDataModel model, final String switchKey, final List<String> caseLabels,
                       final List<FlowModel> branchFlows) {
        super(functionID, switchKey, branchFlows);
        // Throws IllegalArgumentException if a source code model is already set; a null model is
        // still added to the list.
        setSourceCodeModel(model);
        this.switchKey = switchKey;

        this.caseLabels = new ArrayList<String>();
        // Labels are copied, so the caller's list can change later without affecting this switch.
        this.caseLabels.addAll(caseLabels);

        // If "default" occurs more than once, the last occurrence wins.
        for (int i = 0; i < caseLabels.size(); i++) {
            if (DEFAULT_CASE_LABEL.equals(caseLabels.get(i))) {
                defaultCaseIdx = i;
            }
        }
    }

    public String getSwitchKey() {
        return switchKey;
    }

    public boolean hasDefaultCaseBranch() {
        return defaultCaseIdx >= 0;
    }


    public FlowModel getCaseBranch(int idx) {
        return getChild(idx);
    }

    public String getCaseLabel(int idx) throws IndexOutOfBoundsException {
        // Only negative indices are checked here; too large indices fail in the list get with its
        // own exception.
        if (idx < 0) {
            throw new IndexOutOfBoundsException(Integer.toString(idx));
        }
        // Label and branch lists are matched by index, so labels must line up with the branch
        // flows given to the constructor.
        if (defaultCaseIdx == idx) {
            return DEFAULT_CASE_LABEL;
        }

        return caseLabels.get(idx);
    }

    public int getDefaultBranchIndex() {
        return defaultCaseIdx;
    }

    public FlowModel getDefaultBranch() {
        if (defaultCaseIdx < 0) {
            return null;
        }
        return getCaseBranch(defaultCaseIdx);
    }

    public FlowModel[] getCaseBranches() {
        final List<FlowModel> children = getChildren();
        // A new array is returned each time, so changing it does not change the children.
        return children.toArray(new FlowModel[children.size()]);
    }

    public int getCaseCount() {
        return getChildCount();
    }

    @Override
    public boolean isInitial() {
        return false;
    }

    @Override
    public boolean isTerminal() {
        return false;
    }

    public void addBlockBeforeFirstCase(SequenceModel subflow) {
        // Replaces any earlier block; only one block of statements before the first case is kept.
        uglyCBlock = subflow;
    }

    public SequenceModel getBlockBeforeFirstCase() {
        return uglyCBlock;
    }

}
