package com.obbebex.swing.popup;

import javax.swing.ListModel;

/**
 * A list model that shows only the entries which complete the current prefix.
 */
public interface CompletionListModel extends ListModel {

    String getCompletionPrefix();

    /**
     * Once the prefix is set, the size and the elements count only the matching entries.
     */
    void setCompletionPrefix(String prefix);
}
