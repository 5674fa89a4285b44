/*
 * Matches Expected cells whose stored value carries a Passed result, and the next and previous
 * subclasses only set the direction.
 */
package com.obbebex.tessy.tde.view.testdata.commands.find.passed;

import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.commands.find.FindValue;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

/**
 * The Find command for passed test data.
 * @abstract
 */
abstract class FindPassedValue extends FindValue {
    
    protected boolean isAllowedDataType(DataType dataType) {
        // Null and every type other than Expected are rejected.
        if (dataType == DataType.Expected) return true;
        else return false;
    }

    protected boolean select(TDBTestStep testStep, TreeObject treeObject, TDBInterfaceObject interfaceObject) {
        TDBValue value = testStep.getValue(interfaceObject);
        // A missing value never matches here; the failed search counts a missing value as a match.
        if (value != null && value.getResult() == TDBValue.Result.Passed) return true;
        else return false;
    }

    protected String getCategory() {
        return "passed";
    }

}
