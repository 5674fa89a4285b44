/*
 * Feeds a JFace lazy tree viewer with call trace nodes on demand: the input is a List of
 * CallTraceElement roots, and each node's children come from getChildren. When the viewer asks for
 * a row, updateElement puts the element at that index and reports its child count, so deeper
 * levels load only when expanded. getParent maps top-level elements back to the viewer input, so
 * the viewer can walk upward from any node.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import com.obbebex.tessy.sce.api.CallTraceElement;

import java.util.List;

import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class CallTraceTreeContentProvider implements ILazyTreeContentProvider {

	
	public CallTraceTreeContentProvider(TreeViewer viewer) {
		fViewer =  viewer;
	}
	
	@Override
	public void updateElement(Object parent, int index) {
		List<CallTraceElement> list = getList(parent);
		if (list == null) {
			return;
		}
		// An index past the end of the list is ignored, so the row stays empty.
		if (index < list.size()) {
			CallTraceElement element = list.get(index);
			int size = element.getChildren().size();
			
			fViewer.replace(parent, index, element);			
			fViewer.setChildCount(element, size);
		}
	}

	@Override
	public void updateChildCount(Object element, int currentChildCount) {
		List<CallTraceElement> list = getList(element);
		if (list != null) {
			fViewer.setChildCount(element, list.size());
		}
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof List) {
			return null;
		} else if (element instanceof CallTraceElement) {
			Object parent = ((CallTraceElement) element).getParent();
			// A root element has no parent of its own, so the input list stands in as its parent.
			return (parent == null) ? fViewer.getInput() : parent;
		} else {
			return null;
		}	
	}

	@SuppressWarnings("unchecked")
	private List<CallTraceElement> getList(Object object) {
		if (object instanceof List) {
			return (List<CallTraceElement>) object;
		} else if (object instanceof CallTraceElement) {
			final CallTraceElement c = (CallTraceElement) object;
			return c.getChildren();
		} else {
			// Any object that is neither a List nor a CallTraceElement, null included, ends up
			// here, so the null checks in the callers only cover a null children list.
			throw new RuntimeException("can't get element list");
		}		
	}

	private final TreeViewer fViewer;
	

	@Override
	public void dispose() {
		// nothing to do
	}


	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// nothing to do
	}

}
