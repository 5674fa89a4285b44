/*
 * A tree viewer that also refreshes each ancestor of a refreshed item until it reaches a root
 * item. It holds two pieces of caller-set state: the tree item currently being dragged and one
 * marked model item. Changing the mark refreshes the labels of both the old and the new item.
 */
package com.obbebex.tessy.ida.view;

import com.obbebex.tessy.ida.view.model.IDATreeItem;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

public class IDATreeViewer extends TreeViewer{
	/**
	 * This is only stored here. Callers set it and read it back while a drag is in progress.
	 */
	TreeItem currentDragItem = null;
    public void setCurrentDragItem(TreeItem item){currentDragItem = item;}
    public TreeItem getCurrentDragItem(){return currentDragItem;}
    
    public IDATreeViewer(Composite parent){
        super(parent);
    }
    
    @Override
    public void refresh(Object element,boolean updateLabels) {
        /* Also refresh all non-root parents */
         super.refresh(element,updateLabels);
        // Recurses upward one parent at a time and stops at the first parent for which isRoot
        // holds, or at a null parent. Section titles are therefore never refreshed by this path.
        if(element instanceof IDATreeItem){
            IDATreeItem parent = ((IDATreeItem)element).getParent();
            if(parent != null && !parent.isRoot()){
                refresh(parent, updateLabels);
            }
        }
    }
    
    /**
     * At most one item is marked at a time. null means nothing is marked.
     */
    IDATreeItem fMarkedTreeItem = null;
    
    /**
     * The field is cleared before update, so anything that calls isMarked during the label update
     * already sees the item as unmarked.
     */
    public void clearMarked(){
        if (fMarkedTreeItem == null) 
            return;
        IDATreeItem treeObject = fMarkedTreeItem;
        fMarkedTreeItem = null;
        update(treeObject, null);
    }
    public boolean isMarked(IDATreeItem treeObject){
        if (fMarkedTreeItem == null) return false;
        if (treeObject == fMarkedTreeItem) 
            return true;
        return false;
    }
    /**
     * Passing the current item again does nothing. Passing null just clears the mark. Otherwise
     * the old item is updated first, then the new one.
     */
    public void setMarked(IDATreeItem treeObject){
        if(treeObject == fMarkedTreeItem) return;
        /* reset old marked item*/
        clearMarked();
        
        if(treeObject == null) return;
        fMarkedTreeItem = treeObject;
        update(fMarkedTreeItem, null);
    }
    public IDATreeItem getMarkedTreeObject(){
        return fMarkedTreeItem;
    }
    public boolean hasMarkedElement() {
        if (fMarkedTreeItem != null) {
            return true;
        }
        return false;
    }
}
