package com.obbebex.ui.commons.api;

import java.util.List;

import com.obbebex.ui.commons.view.ITEFilteredTree.VirtualColumn;

/**
 * Told when virtual columns of an {@link com.obbebex.ui.commons.view.ITEFilteredTree} scroll into
 * or out of the shown (real) columns.
 */
public interface VirtualColunmVisibilityListener {

    /**
     * Only the columns that have newly come into view, left to right; the list is never empty.
     */
    void virtualColumnsEntered(List<VirtualColumn> columns);

    /**
     * For one change this is called before virtualColumnsEntered.
     */
    void virtualColumnsLeave(List<VirtualColumn> columns);
}
