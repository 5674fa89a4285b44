/*
 * Generic tree node holding a parent pointer, a child list, a name and a free user object. It
 * keeps the parent's child list in step with the parent pointer when a node is created or moved.
 * Most interface queries get fixed answers: ids are 0, drops are refused, move does nothing, and
 * copy and the child lookups return null.
 */
package com.obbebex.tessy.sce.workTask.tree;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.TessyTreeItem;

import java.util.ArrayList;
import java.util.List;

public class SCETreeNode implements TessyTreeItem
{
    protected TessyTreeItem parent;
    /**
     * Handed out live by getChildren and getChilds, so changes made by callers alter the tree
     * directly.
     */
    protected List<TessyTreeItem> children = new ArrayList<>();
    protected Object userObject;

    protected String name;
    public SCETreeNode()
    {
        this(null);
    }

    /**
     * A non-null parent gets this node appended to its children, so constructing a child links it.
     */
    public SCETreeNode(SCETreeNode parent)
    {
        this.parent = parent;
        if (parent != null && parent instanceof SCETreeNode) {
            ((SCETreeNode) this.parent).addChild(this);
        }
    }

    /**
     * There is no duplicate check, so adding the same node twice lists it twice.
     */
    public void addChild(SCETreeNode node)
    {
        children.add(node);
    }

    public List<TessyTreeItem> getChildren()
    {
        return children;
    }

    public TessyTreeItem getParent()
    {
        return parent;
    }

    /**
     * Detaches the node before attaching it, so it lands at the end of the new list. With children
     * [a, b, c], b.setParent(sameParent) gives [a, c, b]. A parent that is not an SCETreeNode is
     * only recorded and is not told about the child.
     */
    public void setParent(TessyTreeItem parent)
    {
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
        this.parent = parent;
        if (parent instanceof SCETreeNode) {
            ((SCETreeNode) parent).addChild(this);
        }
    }

    public Object getUserObject()
    {
        return userObject;
    }

    public void setUserObject(Object userObject)
    {
        this.userObject = userObject;
    }

    public DropType accept(TessyTreeItem drag)
    {
        return DropType.NO_DROP;
    }

    public long getId()
    {
        return 0;
    }

    public long getForeignId()
    {
        return 0;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Removes only the first occurrence, and returns null whether or not the child was found.
     */
    public TessyTreeItem removeChild(TessyTreeItem child)
    {
        children.remove(child);
        return null;
    }

    public String getName()
    {
        return this.name;
    }

    public boolean hasChilds()
    {
        return !children.isEmpty();
    }

    public List<TessyTreeItem> getChilds()
    {
        return getChildren();
    }

    public boolean isLeaf()
    {
        return !hasChilds();
    }

    public void move(TessyTreeItem parent, IServletProgress progress)
    {

    }

    public Object copy(TessyTreeItem parent, IServletProgress progress)
    {
        return null;
    }

    public boolean isReadOnly()
    {
        return false;
    }

    public TessyTreeItem getChildById(long id)
    {
        return null;
    }

    public TessyTreeItem getChildByForeignId(long id)
    {
        return null;
    }
}
