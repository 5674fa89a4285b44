/*
 * Matches Input or Expected cells that MatrixViewerHelper reports as modified in the given test
 * step.
 */
package com.obbebex.tessy.tde.view.testdata.commands.find.modified;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.MatrixViewerHelper;
import com.obbebex.tessy.tde.view.testdata.commands.find.FindValue;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

/**
 * The Find command for modified test data.
 * @abstract
 */
abstract class FindModifiedValue extends FindValue {
    
    protected boolean isAllowedDataType(DataType dataType) {
        // Null and all other data types fail both comparisons and are excluded.
        if (dataType != DataType.Input && dataType !=DataType.Expected) return false;
        return true;
    }

    protected boolean select(TDBTestStep testStep, TreeObject treeObject, TDBInterfaceObject interfaceObject) {
        // The tree object is ignored; the match depends only on the step and the interface object.
        return MatrixViewerHelper.isModified(testStep, interfaceObject);
    }

    protected String getCategory() {
        return "modified";
    }

}
