/*
 * Starts drags from one compare tree. It records the dragged tree item in its own tree and clears
 * the record in the other tree, so the drop listener can tell which side a drag came from.
 * Dragging a root item is refused.
 */
package com.obbebex.tessy.ida.view.dnd;

import com.obbebex.tessy.ida.view.IDATreeViewer;
import com.obbebex.tessy.ida.view.model.IDATreeItem;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.widgets.TreeItem;

public class VariableDragListener extends DragSourceAdapter  {

	private IDATreeViewer fTree;
	private IDATreeViewer fOther;
	
	public VariableDragListener(IDATreeViewer tree,IDATreeViewer other) {
		fTree = tree;
		fOther = other;
	}
	
	@Override
	public void dragFinished(DragSourceEvent event) {
		super.dragFinished(event);
	}
	
	@Override
	public void dragSetData(DragSourceEvent event) {
		event.data = "dummy data";
		super.dragSetData(event);
	}
	
	@Override
	public void dragStart(DragSourceEvent event) {

		TreeItem[] items = fTree.getTree().getSelection();
		// Only the first selected item is considered; an empty selection or non-IDATreeItem data
		// leaves both records unchanged.
		if (items.length != 0) {
			Object data = items[0].getData();
			if (data instanceof IDATreeItem) {
				if (((IDATreeItem)data).isRoot()) {
					// Cancels the drag, so a root can never be the source of an assignment.
					event.doit = false;
				} else {
					fTree.setCurrentDragItem(items[0]);
					fOther.setCurrentDragItem(null);
				}
			}
		}
		super.dragStart(event);
	}	
	
}
