/*
 * Replaces expected values with the recorded actual values for the selected cells, tree rows or
 * header. Each selected object is visited once for each test step. Only expected enum, pointer and
 * scalar objects whose value uses the Equal or Ignore evaluation mode are changed. Every change
 * adds an undo operation to one composed operation named after the command.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetExpectedValueOperation;

public class CopyActualToExpected extends TestdataViewCommandHandler{

    @Override
    protected void handleCell(TDBTestdataProvider provider, TDBObject tdbObject) {
        processCell(provider, tdbObject, new CopyActualToExpectedRunnable());
    }

    @Override
    protected void handleHeader(TDBTestdataProvider provider) {
        processHeader(provider, new CopyActualToExpectedRunnable());
    }

    @Override
    protected void handleTree(TDBObject tdbObject) {
        processTree(tdbObject, new CopyActualToExpectedRunnable());
    }

    @Override
    protected ComposedTestdataOperation createOperation() {
        return new ComposedTestdataOperation(getTestdataViewer(), "Copy Actual to Expected Values");
    }

    private class CopyActualToExpectedRunnable extends TestdataRunnable{
        @Override
        protected String getTaskName() {
            return "Copy Actual to Expected";
        }

        @Override
        protected void process(TDBObject tdbObject, TDBTestdataProvider provider) {
            // Only test steps hold actual values, so any other provider is skipped.
            if(provider instanceof TDBTestStep){
                tdbObject.accept(new NodeVisitor((TDBTestStep)provider));
            }
        }
    }

    private class NodeVisitor extends TDBTypedNodeVisitor {

        final TDBTestStep fTestStep;

        NodeVisitor(TDBTestStep teststep) {
            fTestStep = teststep;
        }

        /**
         * Lets the superclass dispatch the object but always returns false, whatever the typed
         * method returned.
         */
        @Override
        public boolean visit(TDBObject object) {
            super.visit(object);
            return false;
        }

        public boolean visitEnum(TDBEnum tdb_object) {
            copyValue(tdb_object);
            return false;
        }

        public boolean visitPointer(TDBPointer tdb_object) {
            copyValue(tdb_object);
            return false;
        }

        public boolean visitScalar(TDBScalar tdb_object) {
            copyValue(tdb_object);
            return false;
        }

        private void copyValue(TDBInterfaceObject tdb_object) {
            // Only objects whose data type is Expected, and which the step allows to be edited,
            // are considered.
            if(DataType.Expected == tdb_object.getDataType() && canEdit(fTestStep, tdb_object)){
                TDBValue tdb_value = fTestStep.getValue(tdb_object);
                // Values that are missing, or that use any other evaluation mode, are left
                // untouched.
                if(tdb_value != null && (TDBEvaluationMode.Equal == tdb_value.getEvaluationMode()
                                     || (TDBEvaluationMode.Ignore == tdb_value.getEvaluationMode())
                                        )
                ){

                    SetExpectedValueOperation operation = new SetExpectedValueOperation(fTestStep, tdb_object);
                    operation.setUndoValue();

                    // The value is changed in place after the undo snapshot is taken, so undo
                    // restores the previous expected value.
                    tdb_value.copyActualToExpected();
                    // A pointer is rebuilt from the actual value's text, which serves both as the
                    // pointer's name and as the source of a new pointer target. Other kinds write
                    // the changed value back directly.
                    if(tdb_object instanceof TDBPointer){
                        final DataType tdb_datatype = tdb_object.getDataType();
                        final String value = tdb_value.getActualValue(tdb_object, null);
                        final TDBObject tdb_target = TDBFactory.createPointerTarget(tdb_object, value);
                        fTestStep.setPointerValue(tdb_object, tdb_datatype, null, value, tdb_target);
                    }
                    else{
                        fTestStep.setValue(tdb_object, tdb_object.getDataType(), tdb_value);
                    }

                    operation.setRedoValue();
                    addUndoOperation(operation);
                }
            }
        }
    }
}
