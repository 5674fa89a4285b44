/*
 * Decides which cells the failed-value search stops at, and the next and previous subclasses only
 * choose the direction. Only Expected data is searched. A cell qualifies when its test step was
 * executed and holds a value for the object, and that value is either missing or has a Failed
 * result. For arrays that have no data in the step, one representative cell stands in for the
 * whole array. That cell belongs to the first element; if the element type is a union or struct,
 * it is the union component chosen by the step or the struct's first member.
 */
package com.obbebex.tessy.tde.view.testdata.commands.find.failed;

import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBStruct;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.api.TDBValueObjectProvider;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.commands.find.FindValue;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;

/**
 * The Find command for failed test data.
 * @abstract
 */
abstract class FindFailedValue extends FindValue {
    
    protected boolean isAllowedDataType(DataType dataType) {
        // A null data type is rejected first, and Expected is the only type accepted.
        if (dataType == null) return false;
        if ((DataType.Expected == dataType)) {
            return true;
        }
        return false;
    }

    protected boolean select(TDBTestStep testStep, TreeObject treeObject, TDBInterfaceObject interfaceObject) {
        // Steps that were not executed, and objects without a value in this step, are skipped
        // before any array handling.
        if(!testStep.isExecuted()) return false;
        if(!testStep.hasValue(interfaceObject)) return false;
        
        if (interfaceObject.isArrayObject()) {
            TDBArray array = interfaceObject.getArrayObject();
            // With no array data in this step, only the object belonging to the first element can
            // match, so an empty array is reported once instead of once per element.
            if (!array.hasData(testStep)) {
                // Assumes the array has at least one child; get(0) on an empty list throws
                // IndexOutOfBoundsException.
                TDBObject first = array.getChildren().get(0);
                TDBArrayElement arrayElement = interfaceObject.getArrayElementObject();
                TDBInterfaceObject arrayType = arrayElement.getArrayType();
                if (first == arrayElement) {
                    if (arrayType instanceof TDBUnion) {
                        TDBUnion union = (TDBUnion) arrayType;
                        TDBObject component = testStep.getComponentObject(union);
                        if (component instanceof TDBValueObjectProvider) {
                            // For a union element, only the component that the step has chosen
                            // counts, and only if it provides a value.
                            if (component == interfaceObject) return true;
                            else return false;
                        } else {
                            return false;
                        }
                    } else if (arrayType instanceof TDBStruct) {
                        TDBStruct struct = (TDBStruct) arrayType;
                        TDBObject firstMember = struct.getChildren().get(0);
                        if (firstMember instanceof TDBValueObjectProvider) {
                            if (firstMember == interfaceObject) return true;
                            else return false;
                        } else {
                            return false;
                        }
                    } else {
                        // For element types other than union and struct, the representative cell
                        // matches here, before the Failed result check below.
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                // When the array has data, objects of the first element, or of any element that
                // holds data, go on to the result check; all others are skipped.
                if ((array.getChildren().get(0) == interfaceObject.getArrayElementObject()) || (interfaceObject.getArrayElementObject().hasData())){
                    // ok
                } else {
                    return false;
                }
            }
        }
        
        TDBValue value = testStep.getValue(interfaceObject);
        // A null value falls through and counts as a match, as does a Failed result; any other
        // result rejects the cell.
        if (value != null && value.getResult() != TDBValue.Result.Failed) return false;
        
        return true;
    }
    
    protected String getCategory() {
        return "failed";
    }

}
