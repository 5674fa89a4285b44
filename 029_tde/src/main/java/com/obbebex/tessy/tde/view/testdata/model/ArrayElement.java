/*
 * Tree node for one array element whose children come from the element's type, not from the
 * element itself. getChildren builds the child list once and caches it in the inherited fChildren.
 * A union-typed element lists every union component when the view flag for union members is on. A
 * struct-typed element lists the struct's components, filtered by passing direction. Every other
 * case falls through to the default build in TreeParent.
 */
package com.obbebex.tessy.tde.view.testdata.model;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBStruct;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tde.view.testdata.ViewModelBuilder;

import java.util.ArrayList;

public class ArrayElement extends TreeParent {

    ArrayElement(IFPass passing, String name) {
        super(passing, name);
    }

    ArrayElement(TreeParent parent, TDBObject tdb_object) {
        super(parent, tdb_object);
    }

    @Override
    public TreeObject[] getChildren() {

        // Once built, the cached list is only converted to an array; clearing fChildren through
        // reset or removeAllChildren forces a rebuild here.
        if (fChildren!=null) return super.getChildren(); // speed up for already filled list with children

        TDBArrayElement tdb_array_element = (TDBArrayElement)getObject();
        
        TDBObject tdb_array_type = tdb_array_element.getArrayType();
        if (tdb_array_type instanceof TDBUnion) {
            TDBUnion tdb_union = (TDBUnion)tdb_array_type;
            // With the flag off, fChildren stays null, so the super call at the end builds
            // children from the array element's own data object instead.
            if (ViewModelBuilder.SHOW_ALL_UNION_MEMBERS==true) {
                fChildren = new ArrayList<TreeObject>();
                for (TDBObject i:tdb_union.getComponents()) {
                    addChild(i);
                }
            }
        } else

        if (tdb_array_type instanceof TDBStruct) {

            TDBStruct tdb_struct = (TDBStruct)tdb_array_type;

            boolean is_in = getPassing().isIN();
            boolean is_out = getPassing().isOUT();

            fChildren = new ArrayList<TreeObject>();

            for (TDBObject i: tdb_struct.getChildren()) {
                if (ViewModelBuilder.SHOW_ALL_COMPONENTS==false) {
                    IFPass passing = ((TDBInterfaceObject)i).getInterfaceObject().getPassing();

                    // A node passed IN shows only IN components, otherwise an OUT node shows only
                    // OUT components, and a node with neither flag keeps all; IN is tested first,
                    // so an IN/OUT node filters by IN.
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
        }

        return super.getChildren();
    }

}
