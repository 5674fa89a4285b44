package com.obbebex.tessy.tde.view.testdata;

import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeParent;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content of the test data matrix: the input is the root TreeParent of the view model, whose
 * children (inputs, outputs, ...) are the top rows; TreeParent nodes give their children.
 */
public class ViewContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(final Object input) {
        // The top rows are the input's children, so the root node itself is never shown.
        return getChildren(input);
    }

    @Override
    public Object[] getChildren(final Object parent) {
        // Leaves and unknown elements get an empty array, never null.
        if (parent instanceof TreeParent) {
            return ((TreeParent) parent).getChildren();
        }
        return new Object[0];
    }

    @Override
    public Object getParent(final Object element) {
        if (element instanceof TreeObject) {
            return ((TreeObject) element).getParent();
        }
        return null;
    }

    @Override
    public boolean hasChildren(final Object element) {
        // Only TreeParent nodes can have children; the check does not build the children array.
        return element instanceof TreeParent && ((TreeParent) element).hasChildren();
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

    @Override
    public void dispose() {
    }
}
