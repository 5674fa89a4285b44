/*
 * Tree node for enum data that may hold children; all child handling comes unchanged from
 * TreeParent.
 */
package com.obbebex.tessy.tde.view.testdata.model;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBObject;

public class EnumObject extends TreeParent {

    EnumObject(IFPass passing, String name) {
        super(passing, name);
    }

    EnumObject(TreeParent parent, TDBObject tdb_object) {
        super(parent, tdb_object);
    }
}
