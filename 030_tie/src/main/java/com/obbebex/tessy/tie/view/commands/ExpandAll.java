/*
 * Expands the currently selected item of the interface tree and all of its descendants, down to
 * every level.
 */
package com.obbebex.tessy.tie.view.commands;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.TreeViewer;

public class ExpandAll extends AbstractTIEViewCommandHandler {
	@Override
	protected void safeExecute(ExecutionEvent event) throws Exception {
		TreeViewer treeViewer = getViewer();
		treeViewer.expandToLevel(getSelectedItem(), AbstractTreeViewer.ALL_LEVELS);
	}
}
