/*
 * Tree item of a document, resolved by id through the owning document. Its path from the top is
 * queried from the protocol server as an id list, and the parent, the dotted name path and the
 * dotted id path are all derived from that list. Children are queried the same way. Every call
 * queries the server again, and equality and hashing use the id.
 */
package com.obbebex.tessy.cte.impl.cte32;

import com.obbebex.tessy.cte.api.cte32.Cte32Item;
import com.obbebex.tessy.cte.api.cte32.Cte32TreeItem;
import com.obbebex.tessy.cte.api.service.ICte32ProtocolServer;
import com.obbebex.tessy.model.service.Services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cte32TreeItemAdapter extends Cte32ItemAdapter implements Cte32TreeItem {

    Cte32TreeItemAdapter(Cte32DocumentAdapter document, int id) {
        super(document, id);
        System.err.printf("Cte32TreeItemAdapter(%d)\n", id);
    }

    @Override
    public Cte32TreeItem getParent() {
        List<Cte32TreeItem> list = getPath();
        // Treats the last path entry as this item and the one before it as the parent; a path of
        // one entry yields null.
        int index = list.size() - 2;
        Cte32TreeItem result = null;
        if (index >= 0) result = list.get(index);
        return result;
    }

    @Override
    public List<Cte32TreeItem> getPath() {
        List<Cte32TreeItem> result = new ArrayList<Cte32TreeItem>();

        List<Integer> path = Services.require(ICte32ProtocolServer.class).queryPath(fId);
        for (Integer i : path) {
            result.add(fDocument.getTreeItem(i));
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * Returns a modifiable list of ids in path order, with each long id narrowed to int.
     */
    public List<Integer> getIdPath() {
        List<Integer> result = new ArrayList<Integer>();

        List<Cte32TreeItem> path = getPath();
        for (Cte32TreeItem item : path) {
            result.add((int) item.getId());
        }

        return result;
    }

    public String getPathName() {
        // Each parent must be a Cte32TreeItemAdapter for this cast to succeed; the recursion walks
        // up the parents, querying the path again at each level.
        Cte32TreeItemAdapter parent_node = (Cte32TreeItemAdapter) getParent();
        String parent_path = parent_node != null ? parent_node.getPathName() : "";
        // Keeps only the first line of the name and adds "..." when more lines follow. For
        // example, a node named "Speed\nhigh" under a node named "Car" gives "Car.Speed...".
        String[] result = getName().split("[\r\n]");
        String name = result[0] + (result.length == 1 ? "" : "...");

        // With no parent, or a parent whose path name is empty, the name stands alone without a
        // leading dot.
        if (parent_path.isEmpty()) return name;
        return parent_path + "." + name;
    }

    public String getIdPathName() {
        // Joins the ids with dots, for example [1, 4, 9] gives "1.4.9"; an empty path gives "".
        List<Integer> path = getIdPath();
        String name = "";

        for (Integer i : path) {
            if (!name.isEmpty()) name += ".";
            name += i.toString();
        }

        return name;
    }

    @Override
    public List<Cte32TreeItem> getChildren() {
        List<Cte32TreeItem> result = new ArrayList<Cte32TreeItem>();

        // Asks for children of kind tree item and resolves each id through the document in the
        // server's order.
        List<Integer> path = Services.require(ICte32ProtocolServer.class).queryChildren(ICte32ProtocolServer.PROTOCOL_OBJECT_TREEITEM, fId);
        for (Integer i : path) {
            result.add(fDocument.getTreeItem(i));
        }

        return Collections.unmodifiableList(result);
    }

    @Override
    protected byte getType() {
        return ICte32ProtocolServer.PROTOCOL_OBJECT_TREEITEM;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Cte32TreeItem) {
            if (((Cte32TreeItem) other).getId() == getId()) return true;
            return false;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (int) getId();
    }

    @Override
    public int compareTo(Cte32Item o) {
        // compare only if both are of the same type
        if (o instanceof Cte32TreeItemAdapter) {
            return (int) (Math.abs(getId()) - Math.abs(o.getId()));
        }

        return 0;
    }

    private class Cache {

        Cte32TreeItem Parent;
        List<Cte32TreeItem> Path;
        List<Cte32TreeItem> Children;

        Cache(Cte32TreeItem parent) {
            Parent = parent;
        }

    }

}
