/*
 * Forms a generic tree in which each node holds a parent, an ordered list of children and an
 * arbitrary user object. Links are kept in both directions by the constructor and setParent, which
 * add the node to the parent's child list.
 */
package com.obbebex.tessy.scenarioeditor.tree;

import java.util.ArrayList;

public class SCETreeNode {

    protected SCETreeNode parent;
    protected ArrayList<SCETreeNode> children;
    protected Object userObject;

    public SCETreeNode() {
        this(null);
    }

    /**
     * A non-null parent gets this node appended to its children, so building a node with a parent
     * wires it into the tree.
     */
    public SCETreeNode(SCETreeNode parent) {
        children = new ArrayList<SCETreeNode>();
        this.parent = parent;
        if (parent != null)
            this.parent.addChild(this);
    }

    public void addChild(SCETreeNode child) {
        children.add(child);
    }

    /**
     * Returns the live list, so changes made by callers alter the tree directly.
     */
    public ArrayList<SCETreeNode> getChildren() {
        return children;
    }

    public SCETreeNode getParent() {
        return parent;
    }

    /**
     * Detaches from the old parent before attaching, so the node never sits in two child lists.
     * The new parent must be non-null because addChild is called on it.
     */
    public void setParent(SCETreeNode parent) {
        if (this.parent != null)
            this.parent.removeChild(this);
        this.parent = parent;
        parent.addChild(this);
    }

    public Object getUserObject() {
        return userObject;
    }

    public void removeChild(SCETreeNode child) {
        children.remove(child);
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }
}
