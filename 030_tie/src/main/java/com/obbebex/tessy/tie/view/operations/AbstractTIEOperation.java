/*
 * Base for undoable edits in the interface view: subclasses supply doExecute, doUndo and doRedo,
 * while execute and undo wrap them with suspended redraw, a tree refresh, marking the view
 * modified and re-evaluating the commands from getCommandIds. The view, its interface viewer and
 * tree viewer are looked up once at construction, and the find helpers resolve database ids to
 * tree nodes through the viewer. Failures are returned as error statuses rather than thrown.
 */
package com.obbebex.tessy.tie.view.operations;

import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tie.view.InterfaceView;
import com.obbebex.tessy.tie.view.InterfaceViewer;
import com.obbebex.tessy.tie.view.model.TreeObject;
import com.obbebex.tessy.ui.undo.api.TessyOperation;
import com.obbebex.ui.commons.UI;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.services.IEvaluationService;

public abstract class AbstractTIEOperation implements TessyOperation {
    
    private final IEvaluationService evaluationService = UI.getService(IEvaluationService.class);
    
    private final InterfaceView view;
	private final InterfaceViewer viewer;
	private final TreeViewer treeViewer;
    
    /**
     * Stays false until the first doExecute completes, so each later execute call is treated as a
     * redo.
     */
    private boolean isRedo;
    
	protected AbstractTIEOperation() {
		this.view = UI.findView("com.obbebex.tessy.perspective.tie.TIEView", InterfaceView.class);
		this.viewer = view.getInterfaceViewer();
		this.treeViewer = view.getViewer();
	}

	@Override
	public final IStatus execute() {
		try {
			// Redraw is switched off for the change and restored in finally, even when the
			// subclass throws.
			treeViewer.getTree().setRedraw(false);
            
			if( isRedo )
            {
                doRedo();
            } else
            {
                doExecute();
                isRedo = true;
            }
			
			treeViewer.refresh();
			view.setModified(true);
            
			requestEvaluation();
			
			return Status.OK_STATUS;
		} catch (Exception e) {
			return error(e);
		} finally {
			treeViewer.getTree().setRedraw(true);
		}
	}

	@Override
	public final IStatus undo() {
		try {
			treeViewer.getTree().setRedraw(false);
            
			doUndo();
			
			treeViewer.refresh();
			view.setModified(true);
            
			requestEvaluation();
			
			return Status.OK_STATUS;
		} catch (Exception e) {
			return error(e);
		} finally {
			treeViewer.getTree().setRedraw(true);
		}
	}
    
	protected abstract void doExecute();
	protected abstract void doUndo();
    protected abstract void doRedo();
	
	/**
	 * Empty by default, so no evaluation is requested unless a subclass lists command ids.
	 */
	protected String[] getCommandIds() 
    {
		return new String[] {};
	}
	
	protected final InterfaceView getView() {
		return view;
	}

	protected final InterfaceViewer getViewer() {
		return viewer;
	}

	protected final TreeViewer getTreeViewer() {
		return treeViewer;
	}

	protected final boolean hasFunction() {
		if (getFunction() != null) {
			return true;
		} else {
			return false;
		}
	}

	protected final IDBFunction getFunction() {
		return view.getIDBFunction();
	}

	protected final IDBDatabase getDatabase() {
		return view.getIDBDatabase();
	}

	protected final <T extends IDBObject> TreeObject findTreeObject(int id, Class<T> type) {
		return viewer.findTreeObject(id, type);
	}

	protected final TreeObject findFunctionTreeObject(int id) {
		return viewer.findTreeObject(id, IDBFunction.class);
	}

	protected final TreeObject findInterfaceTreeObject(int id) {
		return viewer.findTreeObject(id, IFObject.class);
	}

	protected final IDBFunction findFunction(int id) {
		TreeObject treeObject = findFunctionTreeObject(id);
		return treeObject == null ? null : treeObject.getIDBFunction();
	}

	protected final IFObject findInterfaceObject(int id) {
		TreeObject treeObject = findInterfaceTreeObject(id);
		return treeObject == null ? null : treeObject.getIFObject();
	}
    
	
	/**
	 * Collects descriptors for the given objects and for every node below them in the tree.
	 * Objects not found in the tree are skipped; null input gives null, and an empty list gives an
	 * empty set.
	 */
	protected final Set<IFObjectDescriptor> getDescriptors(List<? extends IFObject> objects)
    {
		if (objects == null)
        {
			return null;
		}

		List<IFObject> ifObjects = new LinkedList<IFObject>(objects);
		
		Set<IFObjectDescriptor> descriptors = new HashSet<IFObjectDescriptor>();
		List<TreeObject> queue = new LinkedList<TreeObject>();
		for (IFObject ifObject : ifObjects) 
        {
			TreeObject to = findInterfaceTreeObject(ifObject.getId());
			if (to == null) {
				continue;
			}

			queue.add(to);
		}

		while (!queue.isEmpty()) {
			TreeObject to = queue.remove(0);

			IFObject ifObject = to == null ? null : to.getIFObject();
			if (ifObject != null) {
				descriptors.add(new IFObjectDescriptor(ifObject));
			}

			if (to != null && to.hasChildren()) {
				// Children go to the front of the queue, so each subtree is finished before the
				// next sibling: inputs A and D, with A holding B and C, are visited A, B, C, D.
				queue.addAll(0, Arrays.asList(to.getChildren()));
			}
		}

		return descriptors;
	}

	private void requestEvaluation() {
    
		for (String id : getCommandIds()) {
			evaluationService.requestEvaluation(id);
		}
	}

	private static IStatus error(Throwable t) {
		// Unwraps one level of cause. Example: a wrapper around an IllegalStateException with
		// message "bad" yields "IllegalStateException: bad"; a null or empty message leaves only
		// the class name.
		Throwable exception = t.getCause() == null ? t : t.getCause();

		String message = exception.getClass().getSimpleName();
        
		String exceptionMessage = exception.getMessage();
		if (exceptionMessage != null && !exceptionMessage.isEmpty()) {
			message = message + ": " + exceptionMessage;
		}

		return new Status(IStatus.ERROR, "com.obbebex.tessy.perspective.tie", message, exception);
	}
}
