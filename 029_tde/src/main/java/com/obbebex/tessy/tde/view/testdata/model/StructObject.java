/*
 * Tree node for struct data; TreeParent.getChildren filters its components by passing direction
 * when its data object is a TDBStruct.
 */
package com.obbebex.tessy.tde.view.testdata.model;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBObject;

public class StructObject extends TreeParent {

    StructObject(IFPass passing, String name) {
        super(passing, name);
    }

    StructObject(TreeParent parent, TDBObject tdb_object) {
        super(parent, tdb_object);
    }
}
