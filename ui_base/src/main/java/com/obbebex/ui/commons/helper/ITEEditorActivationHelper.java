package com.obbebex.ui.commons.helper;

import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;

/**
 * Decides which events open the cell editor of an {@link com.obbebex.ui.commons.view.ITEFilteredTree}.
 */
public interface ITEEditorActivationHelper {

    /**
     * When set, this replaces the tree's default activation rules. It is not asked while a
     * proposal popup is open.
     */
    boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event);
}
