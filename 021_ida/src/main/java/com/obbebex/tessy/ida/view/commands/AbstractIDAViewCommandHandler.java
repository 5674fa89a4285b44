/*
 * Base for commands on the IDA compare view: binds them to the IDA perspective and the compare
 * view id, and supplies the item selected in the visible compare view's current tree.
 */
package com.obbebex.tessy.ida.view.commands;

import com.obbebex.tessy.ida.view.CompareComposite;
import com.obbebex.tessy.ida.view.CompareView;
import com.obbebex.tessy.ida.view.Observer;
import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.ui.commons.AbstractViewCommandHandler;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

public abstract class AbstractIDAViewCommandHandler extends
		AbstractViewCommandHandler<CompareView, CompareComposite, IDATreeItem> {

	protected AbstractIDAViewCommandHandler() {
		super("com.obbebex.tessy.perspective.ida", "com.obbebex.tessy.perspective.ida.CompareView");
	}
	
	@Override
	protected IDATreeItem getSelectedTreeItem() {
		IDATreeItem treeitem = null;
		
		// Returns null when no compare view is visible, the view has no current tree, or the
		// selection is empty or not structured. In a multi-selection only the first element is
		// used.
		CompareView view = Observer.findActiveCompareView();
		if (view == null) {
			return null;
		}
		
		TreeViewer viewer = view.getViewer().getCurrentTree();
		
		ISelection selection = viewer == null ? null : viewer.getSelection(); 
		
		if (selection != null && selection instanceof IStructuredSelection && !selection.isEmpty()) {
			treeitem = (IDATreeItem) ((IStructuredSelection) selection).getFirstElement();
		}
		
		return treeitem;
	}

}
