package com.obbebex.tessy.tie.view;

import com.obbebex.tessy.tie.view.model.TreeObject;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content of the interface viewer: the input is the TreeRoot of the view model, whose
 * children (sections, functions, variables, defines) are the top rows; every TreeObject gives its
 * own children and parent.
 */
public class ViewerContentProvider implements ITreeContentProvider {

    /** The viewer that shows the content; its filters and comparator do the rest. */
    public ViewerContentProvider(final InterfaceViewer viewer) {
    }

    @Override
    public Object[] getElements(final Object input) {
        return getChildren(input);
    }

    @Override
    public Object[] getChildren(final Object parent) {
        if (parent instanceof TreeObject) {
            return ((TreeObject) parent).getChildren();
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
        return element instanceof TreeObject && ((TreeObject) element).hasChildren();
    }

    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

    @Override
    public void dispose() {
    }
}
