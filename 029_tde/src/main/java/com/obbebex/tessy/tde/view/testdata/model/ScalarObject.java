/*
 * Leaf tree node for scalar data; as a plain TreeObject it has no child list at all.
 */
package com.obbebex.tessy.tde.view.testdata.model;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.tdb.api.TDBObject;

public class ScalarObject extends TreeObject {

    ScalarObject(IFPass passing, String name) {
        super(passing, name);
    }

    ScalarObject(TreeParent parent, TDBObject tdb_object) {
        super(parent, tdb_object);
    }
}
