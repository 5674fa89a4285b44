/*
 * Expands the viewer from the selected tree object through all levels below it, whether the
 * command comes from the tree or from a table cell.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;

import org.eclipse.jface.viewers.TreeViewer;

public class ExpandAll extends TestdataViewCommandHandler {

    public ExpandAll() {
    }

    // -------------------- handle tree view --------------------

    @Override
    protected void handleTree(TDBObject tdbObject) {
        this.doExpand();
    }

    // -------------------- handle table cell --------------------

    @Override
    protected void handleCell(TDBTestdataProvider tdb_test_data_provider, TDBObject tdb_object) {
        this.doExpand();
    }

    // -------------------- private methods --------------------

    private void doExpand() {
        this.getViewer().expandToLevel(this.getSelectedTreeObject(), TreeViewer.ALL_LEVELS);
    }
}
