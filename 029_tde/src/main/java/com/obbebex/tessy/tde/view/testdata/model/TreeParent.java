/*
 * Tree node that can hold children, built lazily from its TDB data object and cached in fChildren.
 * getChildren turns each data child into a typed node through addChild(TDBObject), filtering
 * struct components by passing direction unless the view shows all components. reset walks the
 * built tree and drops cached lists so they are rebuilt from current data, with an in-place merge
 * for the node whose data object is named "Dynamics". Named roots without a data object get a
 * synthetic TDBObject from getObject, so visitors can traverse them like data. ChildInfoBuilder
 * counts nodes and values for getChildInfo.
 */
package com.obbebex.tessy.tde.view.testdata.model;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBDynamic;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBStruct;
import com.obbebex.tessy.tdb.api.TDBType;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBVoid;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.ViewModelBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TreeParent extends TreeObject {

    /**
     * null means not built yet, an empty list means built with no children; subclasses assign it
     * directly to bypass or pre-empt the default build.
     */
    protected ArrayList<TreeObject> fChildren;

    /**
     * Computed on first use and then kept; reset does not clear it.
     */
    private String fChildInfo = null;

    public TreeParent(IFPass passing, String name) {
        super(passing, name);
    }

    public TreeParent(TreeParent parent, TDBObject tdb_object) {
        super(parent, tdb_object);
    }

    public String getChildInfo() {
        if (fChildInfo==null) {
            // The text has the form total/arrayElements/values, e.g. "3/1/2" for three visited
            // nodes, one leaf value under an array element and two leaf values in total.
            fChildInfo = new ChildInfoBuilder(getObject()).getChildInfo();
        }
        return fChildInfo;
    }

    public void addChild(TreeObject child) {
        // No duplicate check: adding the same node twice lists it twice.
        if (fChildren == null) {
            fChildren = new ArrayList<TreeObject>();
        }
        fChildren.add(child);
    }

    /**
     * The list is built once and reused; later calls only copy it into a new array, so changing
     * the returned array leaves the node unchanged.
     */
    public TreeObject[] getChildren() {
        if (fChildren == null) {
            fChildren = new ArrayList<TreeObject>();

            // A named root has no data object, so its children come only from addChild calls.
            if (fTDBObject!=null) {
                TDBObjectList children = fTDBObject.getChildren();

                if (children!=null) {

                    if (fTDBObject instanceof TDBStruct) {
                        boolean is_in = getPassing().isIN();
                        boolean is_out = getPassing().isOUT();

                        for (TDBObject i: children) {
                            if (ViewModelBuilder.SHOW_ALL_COMPONENTS==false) {
                                IFPass passing = ((TDBInterfaceObject)i).getInterfaceObject().getPassing();

                                // Example: under an IN root, a struct with component a passed IN
                                // and b passed OUT shows only a; a root that is both IN and OUT
                                // filters by IN because that test comes first.
                                if (is_in==true) {
                                    if (passing.isIN()==false) {
                                        continue;
                                    }
                                } else
                                if (is_out==true) {
                                    if (passing.isOUT()==false) {
                                        continue;
                                    }
                                }
                            }

                            addChild(i);
                        }
                    } else
                    {
                        for (TDBObject i: children) {
                            addChild(i);
                        }
                    }
                }
            }
        }
        return fChildren.toArray(new TreeObject[fChildren.size()]);
    }

    /**
     * Maps each TDB object kind to its tree node class by the first matching instanceof test,
     * appends the node, and returns it; void and unknown kinds add nothing and return null.
     */
    public TreeObject addChild(TDBObject tdb_object) {

        TreeObject child = null;

        if (tdb_object instanceof TDBScalar) { 
            child = new ScalarObject(this, tdb_object);
        } else
        if (tdb_object instanceof TDBEnum) {
            child = new EnumObject(this, tdb_object);
        } else
        if (tdb_object instanceof TDBPointer) {
            child =  new PointerObject(this, tdb_object);
        } else
        if (tdb_object instanceof TDBDynamic) {
            // The DynamicObject's data object is the wrapped object, so later identity lookups
            // compare against that, not against the TDBDynamic.
            child = new DynamicObject(this, (TDBDynamic)tdb_object);
        } else
        if (tdb_object instanceof TDBStruct) {
            child = new StructObject(this, tdb_object);
        } else
        if (tdb_object instanceof TDBUnion) {
            child = new UnionObject(this, tdb_object);
        } else 
        if (tdb_object instanceof TDBArray) {
            child = new ArrayObject(this, tdb_object);
        } else
        if (tdb_object instanceof TDBArrayElement) {
            child = new ArrayElement(this, tdb_object);
        } else
        if (tdb_object instanceof TDBVoid) {
            ; // void objects get no tree node
        } else {
            // Unknown kinds are only reported on standard output; the caller gets null back.
            System.out.println("Illegal TDBObject `" + tdb_object.getClass().getName() + "` (" + tdb_object.getName() + ")");
        }

        if (child!=null) {
            if (fChildren == null) {
                fChildren = new ArrayList<TreeObject>();
            }
            fChildren.add(child);
        }
        return child;
    }

    /**
     * Setting null, not emptying, makes the next getChildren rebuild from the data object.
     */
    public void removeAllChildren() {
        fChildren = null;
    }

    /**
     * Removal relies on equals, which none of the shown tree classes override, so only the very
     * same node instance is removed.
     */
    public void removeChild(TreeObject child) {
        if (fChildren==null || child==null) {
            return;
        }
        fChildren.remove(child);
    }

    /**
     * Uses the cached list when built; otherwise asks the data object directly without building
     * the cache, so a filtered struct may report children that getChildren later hides.
     */
    public boolean hasChildren() {
        if (fChildren!=null) {
            if (fChildren.size()>0) {
                return true;
            }
            return false;
        } else 
        if (fTDBObject!=null) {
            TDBObjectList children = fTDBObject.getChildren();

            if (children!=null) {
                if (children.size()>0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Depth-first search for the node whose data object is the very same instance; that node is
     * reset and returned, and null means no match. Only lists already built are searched.
     */
    public TreeObject reset(TDBObject tdb_object) {

        if (fTDBObject==tdb_object) {
            reset();
            return this;
        }
        if (fChildren!=null) {
            for (TreeObject child:fChildren) {
                if (child instanceof TreeParent==false) {
                    continue;
                }
                TreeObject tree_parent = ((TreeParent)child).reset(tdb_object);
                if (tree_parent!=null) {
                    return tree_parent;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Resets tree node if it a child of TDBInterfaceObject type or a dynamic node containing TDBDynamic children nodes.
     */
    public void reset() {

        // Nothing has been built, so there is nothing to drop or merge.
        if (fChildren==null) {
            return;
        }

        // Children are reset first, so nested caches are handled before this node decides whether
        // to drop its own list.
        for (TreeObject i:fChildren) {
            if (i instanceof TreeParent==false) {
                continue;
            }
            TreeParent tree_parent = (TreeParent)i;
            tree_parent.reset();
        }

        if (fTDBObject instanceof TDBInterfaceObject) {
            // The whole list is discarded and rebuilt lazily on the next getChildren.
            fChildren = null; // Cleanup
            return;
        }

        // Only the node whose data object is named "Dynamics" gets the merge below; other nodes
        // without an interface object, such as named roots, keep their list after their children
        // were reset.
        if (fTDBObject==null || "Dynamics".equals(fTDBObject.getName())==false) {
            return;
        }

        // Merge by identity: existing nodes whose data object is still present are kept in place,
        // others are removed, new ones are appended. Example: cached A, B and new data B, C leave
        // B and then a new node for C.
        TDBObjectList new_children = fTDBObject.getChildren();

        Set<TreeObject> childs_to_keep = new HashSet<TreeObject>();
        List<TDBInterfaceObject> childs_to_add = new ArrayList<TDBInterfaceObject>();

        if (new_children==null || new_children.isEmpty()==true) {
            // With no dynamics left, the cache is cleared so getChildren rebuilds an empty list.
            fChildren = null;
            return;
        }

        if (fChildren==null) {
            // NEVER happens
            return;
        }

        //============================================================
        // collect the childs to use for creating the new list (keep)
        //============================================================

        for (TDBObject i:new_children) {
            // Every child of the "Dynamics" node is cast to TDBDynamic, and matching uses the
            // wrapped object, the same one a DynamicObject stores as its data object.
            TDBDynamic tdb_dynamic = (TDBDynamic)i;
            TDBInterfaceObject tdb_object = tdb_dynamic.getTDBObject();

            TreeObject tree_object = contains(tdb_object);
            if (tree_object!=null)
                childs_to_keep.add(tree_object);
            else
                childs_to_add.add(tdb_object);
        }

        //============================================================
        // remove currently unused list elements
        //============================================================

        Iterator<TreeObject> i = fChildren.iterator();
        // Removal goes through the iterator so the list can shrink while being walked.
        while (i.hasNext()){
            TreeObject tree_object = i.next();
            if (childs_to_keep.contains(tree_object)==false) {
                i.remove();
             }
        }

        //============================================================
        // add new elements to list
        //============================================================
        
        for (TDBInterfaceObject child_to_add:childs_to_add) {
            // New entries are plain TreeParent nodes over the wrapped object rather than
            // DynamicObject nodes, so they use the default display name.
            fChildren.add(new TreeParent(this,child_to_add));
        }
    }

    /**
     * Identity search over the direct children only; returns null if nothing has been built.
     */
    private TreeObject contains(TDBObject tdb_object) {
        if (fChildren!=null) {
            for (TreeObject i:fChildren) {
                if (i.getObject()==tdb_object) {
                    return i;
                }
            }
            return null;
        }
        return null;
    }

    @Override
    public TDBObject getObject() {
        // A new adapter object is created on every call for a named root, so two calls never
        // return the same instance.
        if (fTDBObject==null) {
            return new TDBObject() {
                
                public void setParent(TDBObject o) {
                    // NOP
                }
                
                @Override
                public void setChildren(TDBObjectList children) {
                    //NOP
                }
                
                public void removeChild(TDBObject child) {
                    // NOP                    
                }
                
                public TDBType getType() {
                    return null;
                }
                
                @Override
                public TDBObject getParent() {
                    return null;
                }
                
                @Override
                public String getName() {
                    return TreeParent.this.toString();
                }
                
                @Override
                public DataType getDataType() {
                    // IN maps to Input, otherwise OUT maps to Expected; IN is tested first, and no
                    // passing gives null.
                    IFPass passing = TreeParent.this.getPassing();
                    if (passing==null) {
                        return null;
                    }
                    if (passing.isIN()) {
                        return DataType.Input;
                    }
                    if (passing.isOUT()) {
                        return DataType.Expected;
                    }
                    return null;
                }
                
                @Override
                public TDBObjectList getChildren() {
                    TDBObjectList result = TDBFactory.createTDBObjectList();
                    // Reading the adapter's children builds this node's child list if needed and
                    // skips children without a data object.
                    for (TreeObject child:TreeParent.this.getChildren()) {
                        TDBObject tdb_object = child.getObject();
                        if (tdb_object==null) {
                            continue;
                        }
                        result.add( tdb_object );
                    }
                    return result;
                }
                
                public void addChildren(TDBObjectList children) {
                    // NOP
                    
                }
                
                @Override
                public TDBObject addChild(TDBObject child) {
                    // NOP
                    return null;
                }
                
                @Override
                public boolean accept(TDBNodeVisitor visitor) {
                    // The node is visited first, then each child depth-first; the children's own
                    // results are ignored.
                    if (visitor.visit(this)==true) {
                        for (TDBObject child:getChildren()) {
                            child.accept(visitor);
                        }
                        return true;
                    }
                    return false;
                }
            };
        }
        return fTDBObject;
    }

    /**
     * Internal structure/visitor to count number of values and arrays in a structure, union or array.
     */
    private class ChildInfoBuilder extends TDBTypedNodeVisitor {
        /**
         * Count of every node passed to visit.
         */
        int fTotal = 0;
        /**
         * Leaf values whose parent is an array element.
         */
        int fArrayElements = 0;
        /**
         * All enum, pointer and scalar leaf values.
         */
        int fValues = 0;

        ChildInfoBuilder(TDBObject tdbObject) {
            // The traversal runs in the constructor, so getChildInfo can be read right after
            // creation.
            tdbObject.accept(this);
        }

        String getChildInfo()
        {
            return ""+fTotal+"/"+fArrayElements+"/"+fValues;
        }

        @Override
        public boolean visit(TDBObject object) {
            // Every node is counted here before the superclass handles it.
            fTotal++;
            return super.visit(object);
        }

        public boolean visitEnum(TDBEnum tdb_object) {
            // Each enum counts as one value, and also as one array element when it sits directly
            // under a TDBArrayElement.
            if (tdb_object.getParent() instanceof TDBArrayElement) {
                connect(tdb_object);
                fArrayElements++;
            }
            connect(tdb_object);
            fValues++;
            return false;
        }

        public boolean visitPointer(TDBPointer tdb_object) {
            // Same counting as for enums: one value, plus one array element when the parent is a
            // TDBArrayElement.
            if (tdb_object.getParent() instanceof TDBArrayElement) {
                connect(tdb_object);
                fArrayElements++;
            }
            connect(tdb_object);
            fValues++;
            return false;
        }

        public boolean visitScalar(TDBScalar tdb_object) {
            // Same counting as for enums: one value, plus one array element when the parent is a
            // TDBArrayElement.
            if (tdb_object.getParent() instanceof TDBArrayElement) {
                connect(tdb_object);
                fArrayElements++;
            }
            connect(tdb_object);
            fValues++;
            return false;
        }

        private void connect(TDBInterfaceObject tdb_object) {
        }
    }

}
