package com.obbebex.tessy.views.plot.model;

/**
 * <p>
 * Defines basic tree structure. An object within this tree can wrap any
 * {@link Object} . This is realized in {@link #object} attridbute.
 * <p>
 * An object must have exactly one owner, but may contain multiple children (see
 * {@link TreeParent}). The linkage between parent object and its children is
 * available through {@link #parent}.
 * 
 */
public abstract class TreeObject {

    /**
     * object wrapped by this tree object
     */
    protected Object object;

    /**
     * owner of this object
     */
    protected TreeParent parent;

    public TreeObject(TreeParent parent, Object object) {
        // Registers with the parent before object is set, so a parent's addChild sees this node
        // with a null object.
        this.parent = parent;
        if (parent != null) {
            parent.addChild(this);
        }
        this.object = object;
    }

    public TreeObject(Object object) {
        this(null, object);
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public TreeParent getParent() {
        return parent;
    }

    public TreeRoot getRoot() {

        TreeObject parent = this;
        // Loops until a TreeRoot is found; on a chain without one, getParent returns null and this
        // throws.
        while (!(parent instanceof TreeRoot)) {
            parent = parent.getParent();
        }
        return (TreeRoot) parent;
    }

    public boolean hasChildren() {
        // Plain TreeObjects never have children.
        if (this instanceof TreeParent) {
            TreeParent e = (TreeParent) this;
            if (e.getChildren().length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return identifier of nested object
     */
    public abstract long getId();

    /**
     * Only recurses; no node prints anything, so this produces no output.
     */
    public void dump() {

        if (this instanceof TreeParent) {
            TreeParent parent = (TreeParent) this;
            for (TreeObject treeObject : parent.getChildren()) {
                treeObject.dump();
            }
        }
    }

    /**
     * Calculate going up to structure a prefix to {@link TreeObject} and return
     * it.
     * 
     * @return "> " followed by "--" for each ancestor of this object
     */
    protected String getDumpIndent() {

        String prefix = "> ";
        TreeObject parent = this;

        // Example: a node two levels below the root gets "> ----".
        while (parent.getParent() != null) {
            prefix += "--";
            parent = parent.getParent();
        }

        return prefix;
    }

}
