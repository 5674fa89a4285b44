package com.obbebex.tessy.cte.api.cte32;

import java.util.List;

/**
 * Interface to provide access to the tree nodes of the tree.
 * 
 */
public interface Cte32TreeItem extends Cte32Item
{
    /**
     * Returns the parent item for this tree item, or <code>null</code> if no parent exists.
     * 
     * @return the parent tree item or <code>null</code> if no parent exists
     */
    public Cte32TreeItem getParent();

    /**
     * Returns the unique path (list of tree items) within the tree from the root node (ignored) to this tree
     * item.
     * 
     * @return the path starting from the uppermost tree item
     */
    public List<Cte32TreeItem> getPath();

    /**
     * Returns the children of this tree item.
     * 
     * @return the children of this tree item
     */
    public List<Cte32TreeItem> getChildren();
}
