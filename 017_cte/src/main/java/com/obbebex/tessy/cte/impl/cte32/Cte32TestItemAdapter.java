/*
 * Test item of a document. Its marks and child test items are fetched from the protocol server as
 * id lists and turned into item objects through the owning document: tree items for marks and test
 * items for children. Each call queries again and returns a new unmodifiable list. Equality,
 * hashing and ordering rest on the id alone.
 */
package com.obbebex.tessy.cte.impl.cte32;

import com.obbebex.tessy.cte.api.cte32.Cte32Item;
import com.obbebex.tessy.cte.api.cte32.Cte32TestItem;
import com.obbebex.tessy.cte.api.cte32.Cte32TreeItem;
import com.obbebex.tessy.cte.api.service.ICte32ProtocolServer;
import com.obbebex.tessy.model.service.Services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cte32TestItemAdapter extends Cte32ItemAdapter implements Cte32TestItem {

    Cte32TestItemAdapter(Cte32DocumentAdapter document, int id) {
        super(document, id);
    }

    @Override
    public List<Cte32TreeItem> getMarks() {
        List<Cte32TreeItem> result = new ArrayList<Cte32TreeItem>();

        // Each returned id is resolved with getTreeItem, so marks come back as tree items in the
        // order the server lists them.
        List<Integer> path = Services.require(ICte32ProtocolServer.class).queryMarks(fId);
        for (Integer i : path) {
            result.add(fDocument.getTreeItem(i));
        }

        return Collections.unmodifiableList(result);
    }

    @Override
    public List<Cte32TestItem> getChildren() {
        List<Cte32TestItem> result = new ArrayList<Cte32TestItem>();

        // Asks for children of kind test item; each id is resolved with getTestItem, keeping the
        // server's order.
        List<Integer> path = Services.require(ICte32ProtocolServer.class).queryChildren(ICte32ProtocolServer.PROTOCOL_OBJECT_TESTITEM, fId);
        for (Integer i : path) {
            result.add(fDocument.getTestItem(i));
        }

        return Collections.unmodifiableList(result);
    }

    @Override
    protected byte getType() {
        return ICte32ProtocolServer.PROTOCOL_OBJECT_TESTITEM;
    }

    @Override
    public boolean equals(Object other) {
        // Matches any Cte32TestItem with the same id, not only instances of this class.
        if (other instanceof Cte32TestItem) {
            if (((Cte32TestItem) other).getId() == getId()) return true;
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
        if (o instanceof Cte32TestItem) {
            return (int) (Math.abs(getId()) - Math.abs(o.getId()));
        }

        return 0;
    }

}
