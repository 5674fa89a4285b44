/*
 * Matches Input or Expected cells whose displayed text in the matrix is exactly "-". The text is
 * read through MatrixViewerHelper, and only for cells it reports as active.
 */
package com.obbebex.tessy.tde.view.testdata.commands.find.undefined;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.MatrixViewerHelper;
import com.obbebex.tessy.tde.view.testdata.commands.find.FindValue;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

/**
 * The Find command for undefined test data.
 * @abstract
 */
abstract class FindUndefinedValue extends FindValue {
    
    protected boolean isAllowedDataType(DataType dataType) {
        if (dataType != DataType.Input && dataType !=DataType.Expected) return false;
        return true;
    }

    protected boolean select(TDBTestStep testStep, TreeObject treeObject, TDBInterfaceObject interfaceObject) {
        String text = null;
        // Inactive cells leave text null and so can never match.
        if (MatrixViewerHelper.isActive(testStep, treeObject)) {
            text = MatrixViewerHelper.getText(testStep, treeObject, false);
        }
        // Comparing with text.equals instead of "-".equals keeps the null check needed; the false
        // flag passed to getText is not interpreted here.
        if (text != null && text.equals("-")) return true;
        else return false;
    }

    protected String getCategory() {
        return "undefined";
    }

}
