package com.obbebex.ee.model;

/**
 * Filter for tree model and specially defined {@link FilteredTreeModel}. Only {@link FilteredTreeModel} can be filtered.
 * 
 */
public interface TreeFilter {

	/**
	 * Returns true if the node is filtered.
	 * 
	 * @param objectNode
	 * @return
	 */
	public boolean isFiltered(Object objectNode);
}
