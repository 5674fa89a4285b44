/*
 * Checks and carries out drops onto one compare tree, in two cases. A test object dragged from
 * elsewhere and dropped onto the old tree replaces the view's old interface. Otherwise, an item
 * dragged from the other tree onto an item is assigned through CompareComposite.assign. Both
 * validateDrop and drop read the drag records set by VariableDragListener and the dragged test
 * object held by Observer.
 */
package com.obbebex.tessy.ida.view.dnd;

import com.obbebex.tessy.ida.view.CompareComposite;
import com.obbebex.tessy.ida.view.CompareView;
import com.obbebex.tessy.ida.view.IDATreeViewer;
import com.obbebex.tessy.ida.view.Observer;
import com.obbebex.tessy.ida.view.commands.AssignVariableTester;
import com.obbebex.tessy.ida.view.model.IDACmpTreeItem;
import com.obbebex.tessy.ida.view.model.IDAIFTreeItem;
import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.compare.IDBCmpObject;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;

import java.util.Set;

import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.TreeItem;

public class VariableDropListener extends ViewerDropAdapter {

	CompareComposite fViewer;
	IDATreeViewer fTree;
	IDATreeViewer fOther;
	
    public VariableDropListener(CompareComposite viewer,IDATreeViewer tree,IDATreeViewer other) {
		super (tree);
		fTree = tree;
		fOther = other;
		fViewer = viewer;
		// Turns off the insert-before/after feedback that ViewerDropAdapter would draw.
		setFeedbackEnabled(false);
	}

	@Override
	public boolean performDrop(Object data) 
	{
    	return true;
	}

	@Override
	public boolean validateDrop(Object target, int operation,TransferData transferType) {

		// For the old tree, a pending test object decides the result on its own. It is accepted
		// only if its state contains REMOVED, its module is the same object as the new interface's
		// module, and it is not already the old interface.
		if (fTree == fViewer.oldTree) {
			// in oldTree only allow Drag & Drop of OldObject
			TestObject testObject = Observer.getInstance().getDraggedTestObject();
			if (testObject != null) {
				Set <TestObjectState> state = testObject.getTestObjectState();
				if (!state.contains(TestObjectState.REMOVED)) {
					return false;
				}
				CompareView view = fViewer.getView();
				Module module = view.getNewInterface().getModule();
				if (testObject.getModule() != module) {
					return false;
				}
				if (testObject == view.getOldInterface()) {
					return false;
				}
				return true;
			}
		}
		
		// A drag record in this tree means the drag started here, and drops within one tree are
		// refused.
		TreeItem item = fTree.getCurrentDragItem();
		if (item != null) {
			// item from the same tree
			return false;
		}
		item = fOther.getCurrentDragItem();
		if (item != null)
		{
			Object excludeItem = item.getData();
			if (excludeItem instanceof IDATreeItem && target instanceof IDATreeItem) 
			{
				// check valid Assignment
				IDATreeItem targetobject = (IDATreeItem)target;
				IDATreeItem dragobject = (IDATreeItem)excludeItem;
				// Root targets fall through to the final false.
				if (!targetobject.isRoot()) {
					IDBCmpObject compareObject = null;
					IDBObject    assignedObject = null;
					// One side must hold an IDBCmpObject, and the other side's object is the
					// candidate; the compare object decides. If both sides are compare objects,
					// the target's object is used, and if neither is, the drop is refused.
					if (targetobject.getIDBObject() instanceof IDBCmpObject) {
						compareObject = (IDBCmpObject)targetobject.getIDBObject();
						assignedObject = dragobject.getIDBObject();
					} else if (dragobject.getIDBObject() instanceof IDBCmpObject) {
						compareObject = (IDBCmpObject)dragobject.getIDBObject();
						assignedObject = targetobject.getIDBObject();
					}
					if (compareObject != null && assignedObject != null) {
						return compareObject.validAssignment(assignedObject);
					} else {
						return false;
					}
				}
			}
		}
    	return false;		
	}	
	
	/**
	 * Handles the same two cases as validateDrop; the test-object case returns before any item
	 * assignment is tried.
	 */
	public void drop(DropTargetEvent event) 
	{
		if (fTree == fViewer.oldTree) {
			TestObject testObject = Observer.getInstance().getDraggedTestObject();
			if (testObject != null) {
				fViewer.getView().setOldInterface(testObject);
				return;
			}
		}

		// Only a drag that started in the other tree counts; this tree's record is ignored.
		TreeItem dragitem = fOther.getCurrentDragItem();
		TreeItem dropitem = null;

		if (dragitem == null) {
			// no item dragged
			return;
		}

        // Dropping on empty space leaves event.item without a TreeItem, so dropitem stays null and
        // nothing happens.
        if( event.item instanceof TreeItem ) {
            // get drop object
            dropitem = (TreeItem)event.item;
        }
		
		if (dragitem != null && dropitem != null) {
	    	IDACmpTreeItem cmpItem = null;
	    	IDAIFTreeItem  ifItem  = null;
	    	// Needs one IDACmpTreeItem and one IDAIFTreeItem, in either order; other pairs skip
	    	// assign.
	    	if (dropitem.getData() instanceof IDACmpTreeItem && dragitem.getData() instanceof IDAIFTreeItem) {
	    		cmpItem = (IDACmpTreeItem)dropitem.getData();
	    		ifItem = (IDAIFTreeItem)dragitem.getData();
	    	} else if (dragitem.getData() instanceof IDACmpTreeItem && dropitem.getData() instanceof IDAIFTreeItem) {
	    		cmpItem = (IDACmpTreeItem)dragitem.getData();
	    		ifItem = (IDAIFTreeItem)dropitem.getData();
	    	}
	    	if (cmpItem != null && ifItem != null) {
	    		fViewer.assign(cmpItem,ifItem);
	    	}
			// Called after every drop onto an item, whether or not an assignment was made.
			AssignVariableTester.forceTest();
		}
	}

}
