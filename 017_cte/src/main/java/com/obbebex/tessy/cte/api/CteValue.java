package com.obbebex.tessy.cte.api;

import com.obbebex.tessy.tdb.api.TDBValue;

/**
 * This interface abstracts the handling of test data within the tree editor. It is a mixture of an adapter
 * and a proxy for {@link TDBValue}.
 * 
 */
public interface CteValue extends TDBValue
{
    /**
     * Returns whether this object is inherited from another tree node higher in the tree or not.
     * 
     * @return <code>true</code> if this value is inherited, otherwise <code>false</code>
     */
    public boolean isInherited();

    /**
     * Returns whether this object overwrites an inherited value from some other tree node in the tree.
     * 
     * @return <code>true</code> if this value is overwritten, otherwise <code>false</code>
     */
    public boolean isOverwritten();

    /**
     * Returns the {@link TDBValue} which is wrapped by this object.
     * 
     * @return the TDB value
     */
    public TDBValue getTDBValue();

    /**
     * Updates the value which is stored within this object.
     * 
     * @param value
     *            defines a new value
     */
    public void setTDBValue(final TDBValue value);

    /**
     * Returns a cloned version of the value which is wrapped by this object. The returned CTE value is
     * associated with the given tree node.
     * 
     * @param treeNode
     *            defines the associated tree node
     * @param value
     *            defines the test data which will be stored within the clone
     * @return the CTE value
     */
    public CteValue overwrite(final CteTreeNode treeNode, final TDBValue value);

    /**
     * Returns the corresponding {@link CteTreeNode} part of the underlying mark. If this value is inherited
     * all values within the mark will be inherited. In this case return the corresponding <code>TreeItem</code>
     * from the mark which holds the test data in order to access the <code>TreeItem</code>.
     * 
     * @return the tree node
     */
    public CteTreeNode getTreeNode();
}
