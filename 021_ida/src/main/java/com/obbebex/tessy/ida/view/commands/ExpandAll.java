/*
 * Expands the selected compare-view item fully in its own tree, along with its counterpart in the
 * tree of the other side, so both sides open together.
 */
package com.obbebex.tessy.ida.view.commands;

import com.obbebex.tessy.ida.view.CompareView;
import com.obbebex.tessy.ida.view.Observer;
import com.obbebex.tessy.ida.view.model.IDACmpTreeItem;
import com.obbebex.tessy.ida.view.model.IDAIFTreeItem;
import com.obbebex.tessy.ida.view.model.IDATreeItem;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;

public class ExpandAll extends AbstractIDAViewCommandHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        CompareView view = Observer.findActiveCompareView();
        if (view == null) {
            return null;
        }

        IDATreeItem treeItem = getSelectedTreeItem();
        if (treeItem != null) {
            TreeViewer viewer1, viewer2;

            // The selected item's side decides which tree is expanded directly; the other tree
            // mirrors it.
            if (treeItem.isNew()) {
                viewer1 = view.getViewer().newTree;
                viewer2 = view.getViewer().oldTree;
            }
            else {
                viewer1 = view.getViewer().oldTree;
                viewer2 = view.getViewer().newTree;
            }
            viewer1.expandToLevel(treeItem, TreeViewer.ALL_LEVELS);

            // A root has no assigned counterpart, so it is matched by label. For example, the
            // new-side root "Parameter" expands the old tree's top-level item labelled
            // "Parameter".
            if (treeItem.isRoot()) {
                // virtual root, simulate expandAll on the other tree
                for (TreeItem item : viewer2.getTree().getItems()) {
                    IDATreeItem i = (IDATreeItem) item.getData();
                    if (i.toString().equals(treeItem.toString())) {
                        viewer2.expandToLevel(item.getData(), TreeViewer.ALL_LEVELS);
                    }
                }
            }
            else {
                // A compare item has one assigned counterpart, while an interface item may have
                // several. An unassigned item expands only its own tree.
                if (treeItem instanceof IDACmpTreeItem && treeItem.isAssigned()) {
                    viewer2.expandToLevel(((IDACmpTreeItem) treeItem).getAssignedItem(), TreeViewer.ALL_LEVELS);
                }
                else if (treeItem instanceof IDAIFTreeItem && treeItem.isAssigned()) {
                    for (IDATreeItem item : ((IDAIFTreeItem) treeItem).getAssignedItems()) {
                        viewer2.expandToLevel(item, TreeViewer.ALL_LEVELS);
                    }
                }
            }
        }
        return null;
    }

}
