/*
 * Tree UI delegate that refuses cell editing started by a mouse event, exposes the expand-handle
 * hit test, and after an expansion scrolls so the new children show while the expanded node stays
 * in view.
 */
package com.obbebex.ee.gui;

import java.awt.event.MouseEvent;

import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class EETreeUI extends BasicTreeUI {

	// Public wrapper so code outside the UI subclass can test whether a point lies on a row's
	// expand handle.
	public boolean isExpandControlClicked(TreePath path, int x, int y) {
		return super.isLocationInExpandControl(path, x, y);
	}

	@Override
	protected boolean startEditing(TreePath path, MouseEvent event) {
		// Editing is only started programmatically, never by mouse
		if (event == null)
			return super.startEditing(path, event);
		else
			return false;
	}

	@Override
	protected void toggleExpandState(TreePath path) {
		super.toggleExpandState(path);
		// Only an expansion scrolls; after a collapse the view is left as it is.
		if (tree.isExpanded(path)) {
			DefaultMutableTreeNode lastPathComponent = (DefaultMutableTreeNode) path
					.getLastPathComponent();
			// The expanded node must have a child here, since DefaultMutableTreeNode.getLastChild
			// throws NoSuchElementException for a node without children.
			DefaultMutableTreeNode lastChild = (DefaultMutableTreeNode) lastPathComponent
					.getLastChild();
			TreePath pathToExpand = new TreePath(lastPathComponent.getPath());
			TreePath pathToFirst = new TreePath(lastChild.getPath());
			// Show as many children as possible while keeping the expanded node visible
			tree.scrollPathToVisible(pathToFirst);
			// The parent is scrolled to second, so when it and its last child cannot both fit, the
			// parent wins.
			tree.scrollPathToVisible(pathToExpand);
		}
	}
}
