package com.obbebex.tessy.ida.view;

import com.obbebex.tessy.ida.view.model.IDATreeItem;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content of an interface side of the compare view: the input is the IDARootItem built by
 * IDAModelBuilder, whose children are the top rows; every IDATreeItem gives its own children and
 * parent.
 */
public class IDAContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(final Object input) {
        // The input is the root item itself, so the top rows are its children.
        return getChildren(input);
    }

    @Override
    public Object[] getChildren(final Object parent) {
        if (parent instanceof IDATreeItem) {
            return ((IDATreeItem) parent).getChildren();
        }
        // Anything that is not an IDATreeItem, null input included, shows as empty instead of
        // failing.
        return new Object[0];
    }

    @Override
    public Object getParent(final Object element) {
        if (element instanceof IDATreeItem) {
            return ((IDATreeItem) element).getParent();
        }
        // null tells the viewer the element has no parent it knows.
        return null;
    }

    @Override
    public boolean hasChildren(final Object element) {
        return element instanceof IDATreeItem && ((IDATreeItem) element).hasChildren();
    }

    /**
     * Nothing is kept from the input, so an input change needs no work.
     */
    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
    }

    @Override
    public void dispose() {
    }
}
