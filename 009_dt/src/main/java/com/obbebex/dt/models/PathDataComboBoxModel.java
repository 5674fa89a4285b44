package com.obbebex.dt.models;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box model of the recent reference/comparison path pairs.
 */
public class PathDataComboBoxModel extends DefaultComboBoxModel {

    /**
     * Bumped only if the serialized form of this model changes.
     */
    private static final long serialVersionUID = 1L;

    public PathDataComboBoxModel(Object[] items) {
        super(items);
    }

    /** Exchanges the items at the two positions and keeps the selected item. */
    public void swapItems(int first, int second) {
        if (first == second || first < 0 || second < 0) {
            return;
        }
        // Removing the selected element moves the selection to a neighbour, so it is read here and
        // set again at the end.
        Object selected = getSelectedItem();
        Object a = getElementAt(first);
        Object b = getElementAt(second);
        // Each remove is followed by an insert at the same index, so the size and the other index
        // stay valid whichever of the two is larger.
        removeElementAt(first);
        insertElementAt(b, first);
        removeElementAt(second);
        insertElementAt(a, second);
        setSelectedItem(selected);
    }
}
