/*
 * Feeds the variables tree: the plot given as input yields the top-level nodes, each variable
 * yields its children, and parents are read back from the tree model.
 */
package com.obbebex.tessy.views.plot.viewer.variables;

import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.TreeObject;
import com.obbebex.tessy.views.plot.model.VariableObject;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class VariablesContentProvider implements ITreeContentProvider {

	public Object[] getChildren(Object parentElement) {

		// Signals and any other non-variable nodes are leaves here, so null is returned for them.
		if (!(parentElement instanceof VariableObject)) {
			return null;
		}

		VariableObject variableObject = (VariableObject) parentElement;
		return variableObject.getChildren();

	}

	public Object getParent(Object element) {

		if (!(element instanceof TreeObject)) {
			return null;
		}

		TreeObject treeObject = (TreeObject) element;
		return treeObject.getParent();
	}

	public boolean hasChildren(Object element) {
		// Unlike the other methods this casts without a check, so every element shown in the tree
		// must be a TreeObject or a ClassCastException is thrown.
		TreeObject treeObject = (TreeObject) element;
		return treeObject.hasChildren();
	}

	public Object[] getElements(Object inputElement) {

		// Any input other than a plot yields null instead of an element array.
		if (!(inputElement instanceof PlotObject)) {
			return null;
		}

		PlotObject plot = (PlotObject) inputElement;
		return plot.getChildren();
	}

	public void dispose() {
		// do nothing
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// do nothing
	}

}
