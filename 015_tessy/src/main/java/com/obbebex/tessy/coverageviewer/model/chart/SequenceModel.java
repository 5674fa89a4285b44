package com.obbebex.tessy.coverageviewer.model.chart;

import java.util.Arrays;

/**
 * <p>
 * Base class for sequential flow models creating a sequence flow structure.
 * Such sequences consist of one single input node (sibling container) or
 * structure at the begin and one single output node, enforcing a strictly
 * sequential order of control flow from begin to end.
 * </p>
 * <p>
 * The list of intermediate nodes include all major flow structures like
 * inner sequences, switch structures, loop structures and complex conditional
 * structures. Access and manipulation methods of this sequence model are
 * accessing the child list.
 * </p>
 *
 */
public class SequenceModel extends FlowContainerModel {
    /**
     * Actually only set by the program body sequence.
     *
     * @see ProgramFlow#ProgramFlow
     */
    private boolean initial = false;
    /**
     * Use it for connecting two sequences.
     */
    private boolean connectSequences = true;

    public boolean isConnectSequences() {
        return connectSequences;
    }

    public void setConnectSequences(boolean c) {
        connectSequences = c;
    }

    public SequenceModel(final String functionID) {
        super(functionID);
    }

    // the first argument is not used
    public SequenceModel(final String switchKey, final String functionID) {
        super(functionID);
    }

    /**
     * Constructs a new sequence model from an initial sequence of flow models.
     *
     * @param functionID
     * @param labelString
     *            Not used by this constructor.
     * @param models
     *            An initial sequence of flow models. This must not be <code>null</code>, but may be an array of length=0!
     */
    public SequenceModel(final String functionID,
                         final String labelString, final FlowModel[] models) {
        // Arrays.asList throws NullPointerException on a null array; the label string is dropped.
        super(functionID, Arrays.asList(models));
    }

    public SequenceModel(final String functionID,
                         final FlowModel[] models) {
        super(functionID, Arrays.asList(models));
    }

    public boolean isEmpty() {
        return getChildCount() == 0;
    }

    public FlowModel getFirstChild() {
        if (getChildCount() == 0) {
            return null;
        }
        return getChild(0);
    }

    public FlowModel getLastChild() {
        // For three children the last one sits at index 2.
        final int iIdx = getChildCount();
        if (iIdx == 0) {
            return null;
        }
        return getChild(iIdx - 1);
    }

    public void appendChild(final FlowModel child) {
        addChildImpl(child);
    }

    public void removeChild(final FlowModel child) {
        removeChildImpl(child);
    }

    public void setInitial(boolean bInitial) {
        initial = bInitial;
    }

    @Override
    public boolean isInitial() {
        return initial;
    }

    @Override
    public boolean isTerminal() {
        final FlowModel lastChild = getLastChild();
        // An empty sequence is not terminal, so control falls through it.
        if (lastChild == null) {
            return false;
        }

        // A sequence is terminal only when its last child is, e.g. ending with a return or a jump.
        return lastChild.isTerminal();
    }
}
