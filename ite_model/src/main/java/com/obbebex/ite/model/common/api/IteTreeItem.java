package com.obbebex.ite.model.common.api;

import java.util.List;

/**
 * An element of a model tree.
 */
public interface IteTreeItem {

	/**
	 * The wildcard lets DocumentPart narrow the element type to DocumentPart.
	 */
	List<? extends IteTreeItem> getChilds();
}
