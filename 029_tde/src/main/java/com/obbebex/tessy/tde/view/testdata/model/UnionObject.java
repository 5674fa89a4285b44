/*
 * Tree node for a union. When the view flag for union members is on, it lists every union
 * component, filtered by passing direction as struct components are. Otherwise the child list is
 * built by the default TreeParent logic.
 */
package com.obbebex.tessy.tde.view.testdata.model;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tde.view.testdata.ViewModelBuilder;

import java.util.ArrayList;

public class UnionObject extends StructObject {

    UnionObject(IFPass passing, String name) {
        super(passing, name);
    }

    UnionObject(TreeParent parent, TDBObject tdb_object) {
        super(parent, tdb_object);
    }

    @Override
    public TreeObject[] getChildren() {

        // A cached list is only converted to an array, without rebuilding.
        if (fChildren!=null) return super.getChildren(); // speed up for already filled list with children

        TDBUnion tdb_union = (TDBUnion)fTDBObject;

        boolean is_in = getPassing().isIN();
        boolean is_out = getPassing().isOUT();

        // With the flag off, fChildren stays null here, so the super call builds children from the
        // union's data object instead.
        if (ViewModelBuilder.SHOW_ALL_UNION_MEMBERS==true) {
            fChildren = new ArrayList<TreeObject>();
            for (TDBObject i: tdb_union.getComponents()) {
                if (ViewModelBuilder.SHOW_ALL_COMPONENTS==false) {
                    IFPass passing = ((TDBInterfaceObject)i).getInterfaceObject().getPassing();

                    // IN is tested before OUT, so a node passed both ways shows only IN
                    // components.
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
