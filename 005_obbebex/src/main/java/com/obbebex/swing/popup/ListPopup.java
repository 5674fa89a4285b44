package com.obbebex.swing.popup;

import javax.swing.JList;
import javax.swing.text.JTextComponent;

/**
 * A popup that offers the items of a list for a text component (word completion).
 */
public interface ListPopup {

    JList getList();

    void setTarget(JTextComponent target);

    void setPopupVisible(boolean visible);

    /** The text of the selected item, or null. */
    default String getSelectedItem() {
        // Uses the selected value's toString. The result is null when nothing is selected.
        Object item = getList().getSelectedValue();
        return item == null ? null : item.toString();
    }

    /** Whether the list offers anything. */
    default boolean hasMatchingItems() {
        // Counts the model's entries. With a completion model, only those matching the prefix
        // count.
        return getList().getModel().getSize() > 0;
    }
}
