/*
 * Declares a node in a parent/child tree: each item has a numeric id and a foreign id, a parent
 * link, and a child list searchable by either id, plus copy and move operations that take another
 * item as the source and report through an IServletProgress.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.ite.model.common.api.NameProvider;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;

import java.util.List;

public interface TessyTreeItem extends NameProvider {

	long getId();

	long getForeignId();
	
	void setName(String name);

	TessyTreeItem removeChild(TessyTreeItem removeChild);

	TessyTreeItem getParent();

	void setParent(TessyTreeItem parent);

	String getName();

	boolean hasChilds();

	List<TessyTreeItem> getChilds();

	boolean isLeaf();
	
	boolean isReadOnly();
	
	DropType accept(TessyTreeItem source);

	Object copy(TessyTreeItem source, IServletProgress progress);

	void move(TessyTreeItem source, IServletProgress progress);

	TessyTreeItem getChildById(long id);

	TessyTreeItem getChildByForeignId(long id);
	
}
