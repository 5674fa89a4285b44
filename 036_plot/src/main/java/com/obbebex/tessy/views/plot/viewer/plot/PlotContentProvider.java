package com.obbebex.tessy.views.plot.viewer.plot;

import com.obbebex.tessy.views.plot.model.TreeRoot;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Content of the plot table: the plot objects of the test object's TreeRoot.
 */
public class PlotContentProvider implements IStructuredContentProvider {

	public Object[] getElements(Object inputElement) {
		// Any input other than a TreeRoot, including null, gives an empty table instead of an
		// exception.
		if (!(inputElement instanceof TreeRoot)) {
			return new Object[0];
		}
		return ((TreeRoot) inputElement).getPlotObjects();
	}

	public void dispose() {
		// do nothing
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// do nothing
	}
}
