/*
 * Base node of the test data tree, holding either a fixed name for a root or a TDB data object for
 * a child, plus a passing direction and a parent link. Child nodes copy the passing direction from
 * their parent, so a whole subtree shares the root's IN/OUT setting, which TreeParent and its
 * subclasses use to filter struct and union components.
 */
package com.obbebex.tessy.tde.view.testdata.model;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.services.idb.IDBVariableDisplayNameProvider;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectProvider;

public class TreeObject implements TDBObjectProvider {

    private final String        fName;
    private final IFPass        fPassing;

    protected TDBObject         fTDBObject;
    protected TreeParent        fParent;

    public TreeObject (IFPass passing, String name) {
        fPassing = passing;
        fName = name;
    }

    public TreeObject (TreeParent parent, TDBObject tdb_object) {
        // The parent must not be null here; the passing direction is inherited, and the name stays
        // null because the label comes from the data object.
        fPassing = parent.getPassing();
        fName = null;
        fParent = parent;
        fTDBObject = tdb_object;
    }

    public TreeObject getParent() {
        return fParent;
    }

    public IFPass getPassing() {
        return fPassing;
    }

    /**
     * Any node whose data object is not a TDBInterfaceObject counts as root, including named roots
     * whose data object is null.
     */
    public boolean isRoot() {
        if (fTDBObject instanceof TDBInterfaceObject) { // we are an ordinary object
            return false;
        }
        return true; // we are "root", parent or a TDBObject non matching Data Object
    }

    /**
     * Named roots show their fixed name; data nodes take their label from the display name
     * provider.
     */
    public String toString() {
        if (fTDBObject==null) {
            return fName;
        }
        return IDBVariableDisplayNameProvider.getDisplayName(fTDBObject);
    }

    public void dump() {
        dump(this, 0);
    }

    /**
     * Prints depth-first with one space of indent per level; calling getChildren here may build
     * child lists that were not built before.
     */
    private void dump(TreeObject node, int indent) {
        for (int i = 0; i < indent; i++) {
            System.out.print(" ");
        }
        System.out.println(node.toString());
        if (node instanceof TreeParent) {
            TreeParent parent = (TreeParent) node;
            if (parent.hasChildren()) {
                TreeObject[] children = parent.getChildren();
                for (int i = 0; i < children.length; i++) {
                    dump(children[i], indent+1);
                }
            }
        }
    }

    public TDBObject getObject() {
        return fTDBObject;
    }
}
