/*
 * Tree node for a dynamic object: its data object is the object wrapped by the TDBDynamic, while
 * the TDBDynamic itself is kept only for its declaration label.
 */
package com.obbebex.tessy.tde.view.testdata.model;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBDynamic;

public class DynamicObject extends TreeParent {

    private final TDBDynamic fTDBDynamic;

    DynamicObject(TreeParent parent, TDBDynamic tdb_dynamic) {
        super(parent,tdb_dynamic.getTDBObject());
        fTDBDynamic = tdb_dynamic;
    }

    @Override
    public String toString() {
        // The preference is read on every call, so changing it takes effect on the next toString
        // without rebuilding the node.
        if (Services.require(PreferenceService.class).getBoolean("interface.hideTypeNames")==false) {
            return fTDBDynamic.getDeclaration();
        } else {
            return super.toString();
        }
    }
}
