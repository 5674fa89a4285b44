/*
 * Named grouping node under a parent, with the parent's passing direction and children that come
 * only from addChild.
 */
package com.obbebex.tessy.tde.view.testdata.model;

import java.util.ArrayList;

public class UnionComponentObject extends TreeParent {

    UnionComponentObject(TreeParent parent, String name) {
        super(parent.getPassing(), name);
        fParent = parent;
        // An empty list, not null, keeps getChildren from building children out of the absent data
        // object.
        fChildren = new ArrayList<TreeObject>();
    }
}
