package com.obbebex.tessy.cte.api.cte32;

import java.util.List;

/**
 * Interface to provide access to the test items of the tree.
 * 
 */
public interface Cte32TestItem extends Cte32Item
{
    /**
     * Returns the marks related with this tree item. Either this method or {@link #getChildren()} returns
     * <code>null</code>. This method is not supported for tree item which are marks itself.
     * 
     * @return the marks associated with this tree item
     */
    public List<Cte32TreeItem> getMarks();

    /**
     * Returns the children of this tree item. Either this method or {@link #getMarks()} returns
     * <code>null</code>. This method is not supported for tree item which are marks itself.
     * 
     * @return the children of this tree item
     */
    public List<Cte32TestItem> getChildren();

}
