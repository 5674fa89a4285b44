/*
 * Finds the next or previous element of the interface tree that still lacks a definition, then
 * selects and marks it. Every node with an IDB object is collected in depth-first tree order. The
 * list is rotated to start at the current selection, and the subclass may ask for it to be
 * reversed. It is then scanned under a busy cursor with a progress monitor. The first undefined
 * node is revealed, selected and marked on the UI thread; if none is found, an information dialog
 * is shown instead.
 */
package com.obbebex.tessy.tie.view.commands;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.IFScope;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.idb.api.types.IFArrayDimension;
import com.obbebex.tessy.idb.api.types.IFEnumValue;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tie.view.InterfaceViewerComparator;
import com.obbebex.tessy.tie.view.model.FunctionObject;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.tie.view.model.TreeParent;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public abstract class FindUndefined extends AbstractTIEViewCommandHandler {
	/**
	 * Orders siblings while collecting, but only when the interface.sort preference is on, so the
	 * search follows the sorted order.
	 */
	private final Comparator<TreeObject> comparator = new InterfaceViewerComparator();
	
	@Override
	protected void safeExecute(final ExecutionEvent event) throws Exception {
		Object viewerInput = getViewer().getInput();
		if (viewerInput instanceof TreeParent == false) {
			return;
		}
		
		TreeObject root = (TreeParent)viewerInput;
		List<TreeObject> treeObjects = new ArrayList<>();
		
		// Collect all tree objects with an IDB object in tree order
		List<TreeObject> treeObjectQueue = new LinkedList<>();
		treeObjectQueue.add(root);
		while (treeObjectQueue.isEmpty() == false) {
			TreeObject treeObject = treeObjectQueue.remove(0);
			if (treeObject.getIDBObject() != null) {
				treeObjects.add(treeObject);
			}
			
			if (treeObject instanceof TreeParent) {
				TreeObject[] children = ((TreeParent) treeObject).getChildren();
				if (children != null) {
					// Arrays.asList returns a view backed by the children array, so sorting it
					// reorders that array in place.
					List<TreeObject> list = Arrays.asList(children);
					if (Services.require(PreferenceService.class).getBoolean("interface.sort")) {
						Collections.sort(list, comparator);
					}
					treeObjectQueue.addAll(0, list);
				}
			}
		}
		
		if (treeObjects.isEmpty() == true) {
			return;
		}
		
		// Arrange the list according the current selection and direction
		TreeObject currentItem = getView().getInterfaceViewer().getSelectedTreeObject();
		// Example with [A,B,C,D] and C selected (index 2): the tail [C,D] is moved to the front,
		// giving [C,D,A,B]. Reversing gives [B,A,D,C]. The next step then gives [D,A,B,C] forward
		// and [B,A,D,C] backward.
		int index = currentItem == null ? -1 : treeObjects.indexOf(currentItem);
		
		if (index != -1) {
			List<TreeObject> elementsAfterSelection = new ArrayList<>(treeObjects.subList(index, treeObjects.size()));
			treeObjects.removeAll(elementsAfterSelection);
			treeObjects.addAll(0, elementsAfterSelection);
		}
		
		if (isReverseDirection() == true) {
			Collections.reverse(treeObjects);
		}
		
		// Add current selection at the end of list to stop the search if there is no next undefined element
		treeObjects.remove(currentItem);
		treeObjects.add(currentItem);
		
		// Clear all previous marked tree objects
		getView().getInterfaceViewer().clearMarked();
		
		// UI changes inside the runnable go through asyncExec because busyCursorWhile may run it
		// off the UI thread.
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				// Cancelling or finding a match returns early. Only a fully scanned list reaches
				// the "not found" dialog.
				monitor.beginTask("Searching For Undefined Object...", treeObjects.size());
				try {
					for (TreeObject treeObject : treeObjects) {
						if (monitor.isCanceled()) {
							return;
						}
						if (isUndefined(treeObject) == true) {
							// select new element
							selectElement(treeObject);
							return;
						}
						monitor.worked(1);
					}
				} finally {
					monitor.done();
				}
				
				// Inform the user that no next undefined element was found
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						MessageDialog.openInformation(
								HandlerUtil.getActiveShell(event), 
								"Find Undefined Object", 
								"No undefined object found.");
					}
				});
			}
			
			// Focuses the tree, reveals and selects the node, then marks it. Earlier marks were
			// already cleared before the search began.
			private void selectElement(final TreeObject treeObject) {
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						TreeViewer viewer = getViewer();
						viewer.getTree().setFocus();
						viewer.reveal(treeObject);
						viewer.setSelection(new StructuredSelection(treeObject));
						
						getView().getInterfaceViewer().setMarked(treeObject);
					}
				});
			}
		};
		
		PlatformUI.getWorkbench().getProgressService().busyCursorWhile(runnable);
	}
	
	protected abstract boolean isReverseDirection();
	
	/**
	 * Null and any node that is neither an IFObject nor an IDBFunction count as defined.
	 */
	private boolean isUndefined(TreeObject treeObject) {
		if (treeObject == null) {
			return false;
		}
		
		IDBObject idbObject = treeObject.getIDBObject();
		if (idbObject instanceof IFObject) {
			IFObject ifObject = (IFObject) idbObject;
			// This check comes before the unused skip, so an extern variable not set to define is
			// reported even when it is unused.
			if (ifObject.getScope() == IFScope.EXTERN && ifObject.getShouldDefine() == false) {
				// Undefined extern Variable 
				return true;
			}
			if (treeObject.isUnused() == true) {
				// skip unused variables
				return false;
			}
			switch (ifObject.getType()) {
				case ARRAY_DIM:
					// ARRAY_DIMENSION
					if (((IFArrayDimension)ifObject).getSize() > 0) {
						return false;
					}
					return true;
				case ENUM_CONST:
					// ENUM_CONST
					if (((IFEnumValue)ifObject).getValueState() != IFEnumValue.ValueState.NOT_COMPUTED) {
						return false;
					}
					return true;
				default: {
					// PASSING
					IFPass pass = ifObject.getPassing();
					// Passing UNDEFINED or UNKNOWN means undefined. For a pointer whose own
					// passing is set, the passing of its final target decides instead.
					if (pass != IFPass.UNDEFINED && pass != IFPass.UNKNOWN) {
						if (ifObject instanceof IFPointer) {
							pass = ((IFPointer)ifObject).getFinalTarget().getPassing();
							if (pass != IFPass.UNDEFINED && pass != IFPass.UNKNOWN) {
								return false;
							} else {
								return true;
							}
						} else {
							return false;
						}
						
					}
					return true;
				}
			}
		} else if (idbObject instanceof IDBFunction) {
			IDBFunction function = (IDBFunction)idbObject;
			// Extern function that is not used as a stub
			if (function.getScope() == IFScope.EXTERN) {
				IFStubUsage stubUsage = null;
				IDBFunction caller = ((FunctionObject)treeObject).getCaller();
				if (caller == null) {
					stubUsage = function.getModuleStubUsage();
				} else {
					stubUsage = caller.getStubUsage(function);
				}
				if (stubUsage.isStub() == false) {
					return true;
				}
			}
			
		}
		
		return false;
	}
}
