package com.obbebex.tessy.views.plot.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds ability to wrap and hold further {@link TreeObject}s, so that this type
 * of tree node is a parent node.
 * 
 */
public abstract class TreeParent extends TreeObject {

    protected List<TreeObject> children;

    public TreeParent(TreeParent parent, Object object) {
        super(parent, object);
        // TreeObject's constructor runs first, so when this node is added to its own parent its
        // children list is still null.
        children = new ArrayList<TreeObject>();
    }

    public TreeParent(Object object) {
        this(null, object);
    }

    public void addChild(TreeObject child) {
        if (child == null) {
            return;
        }
        children.add(child);
    }

    public void removeChild(TreeObject child) {

        if (child == null) {
            return;
        }
        // Removes by equals, so for PlotObject any node wrapping the same Plot may be removed.
        children.remove(child);
    }

    public void clearChildren() {
        // Replaces the list without changing the removed children's parent fields.
        children = new ArrayList<TreeObject>();
    }

    public TreeObject[] getChildren() {
        // Returns a copy, so changing the array does not change the tree.
        return children.toArray(new TreeObject[children.size()]);
    }

    protected TreeObject[] getChildren(Class<? extends TreeObject> type) {
        List<TreeObject> result = new ArrayList<TreeObject>(children);
        for (TreeObject e : children) {
            // Exact class match; subclasses of type are not returned.
            if (type != e.getClass()) {
                result.remove(e);
            }
        }
        return result.toArray(new TreeObject[result.size()]);
    }

    /**
     * Checks if an object is the wrapped object on this {@link TreeParent} or
     * any of its children.
     * 
     * @param wrappedObject
     * @return true, if a matching child was found
     */
    public boolean contains(Object wrappedObject) {
        if (find(wrappedObject) != null) {
            return true;
        }
        return false;
    }

    /**
     * Searchs for given wrapped object within all childs and returns an
     * associated {@link TreeObject}.
     * 
     * @param wrappedObject
     * @return {@link TreeObject}, found child
     */
    public TreeObject find(Object wrappedObject) {

        // Depth-first search in child order; the first match wins, and this node's own wrapped
        // object is not checked.
        for (TreeObject child : children) {

            // this child, or this child wrapped object is searched
            if ((child == wrappedObject)
                    || (child.getObject() == wrappedObject)) {
                return child;
            }
            if (child instanceof TreeParent) {
                TreeParent childParent = (TreeParent) child;
                child = childParent.find(wrappedObject);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
