/*
 * Copies the values of one test object in the selected test step into other test steps. The user
 * first picks a scope in a dialog. A visitor then reads union component indexes and enum, scalar
 * and pointer values from the source step into a map. A runner walks the chosen test steps and
 * writes those values, recording an undo operation for each change. The matrix is refreshed once
 * the runner has finished.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBNullPointerTarget;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectFactory;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerTarget;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tde.dialog.SelectTestStepsDialog;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetPointerValueOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetUnionCompOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;

import java.util.HashMap;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;

public class AssignValueToAllTestSteps extends TestdataViewCommandHandler {

    @Override
	protected void handleCell(TDBTestdataProvider provider, TDBObject tdbObject) {
		final TDBTestStep tdb_teststep;
        // Only a test step can act as the source, so for any other provider the command returns
        // before a dialog opens.
        if(!(provider instanceof TDBTestStep)){
            return;
        }

		SelectTestStepsDialog dialog = new SelectTestStepsDialog(getShell(), "Assign Value to Test Steps...");
		// Cancelling the dialog leaves every test step unchanged.
		if(dialog.open()!=Window.OK){
		    return;
		}

		tdb_teststep = (TDBTestStep)provider;
		final TDBTestobject tdb_testobject = tdb_teststep.getTDBTestObject();
		final TestCase testCase;
		final boolean firstTestStepOnly;
		final SelectTestStepsDialog.DialogSelection dialogSelection = dialog.getSelection();
		// Turns the dialog choice into the runner's scope: a null test case means all test cases,
		// and firstTestStepOnly limits each case to its first step. For example,
		// FIRST_TESTSTEP_OF_ALL_TESTCASES gives null and true. The default branch treats any other
		// choice like all steps of all test cases.
		switch(dialogSelection) {
		case ALL_TESTSTEPS_OF_ALL_TESTCASES:
		    firstTestStepOnly = false;
		    testCase = null; //null means all TestCases
		    break;
		case ALL_TESTSTEPS_OF_SELECTED_TESTCASE:
		    firstTestStepOnly = false;
		    testCase = tdb_teststep.getTestStep().getTestCase();
		    break;
		case FIRST_TESTSTEP_OF_ALL_TESTCASES:
		    firstTestStepOnly = true;
		    testCase = null; //null means all TestCases
		    break;
		default:
		    firstTestStepOnly = false;
		    testCase = null;
		    break;
		}


		// The walk starts at the selected object, so only that object and, for unions, the members
		// below it are collected.
		final CollectValuesVisitor visitor = new CollectValuesVisitor(tdb_teststep);
		tdbObject.accept(visitor);

		HashMap<TDBInterfaceObject, Object> values = visitor.getValues();

		IRunnableWithProgress runnable = new MyTestStepListRunner(tdb_testobject,
		                                                    values,
		                                                    tdb_teststep,
		                                                    testCase,
		                                                    firstTestStepOnly);

		runWithProgress(runnable, true);
		getTestdataViewer().getViewer().refresh();
		getTestdataView().modifyText(null);
	}

    @Override
    protected ComposedTestdataOperation createOperation() {
        return new ComposedTestdataOperation(getTestdataViewer(), "Assign Value to All Test Steps");
    }

    /**
     * Builds a map from interface object to source value. The value is an Integer component index
     * for a union, a TDBValue for an enum or scalar, and either a pointer target or a TDBValue for
     * a pointer. Enum, scalar and pointer objects that have no value in the source step are left
     * out of the map, so target steps keep theirs.
     */
    private class CollectValuesVisitor extends TDBTypedNodeVisitor
	{
	    private final HashMap<TDBInterfaceObject, Object> fAssignValuesMap = new HashMap<TDBInterfaceObject, Object>();
		private final TDBTestStep fTestStep;

		CollectValuesVisitor(TDBTestStep teststep) {
			this.fTestStep = teststep;
		}

		public HashMap<TDBInterfaceObject, Object> getValues() {
			return fAssignValuesMap;
		}

		/**
		 * Unions are recorded even without a value check. Returning true lets the visitor descend
		 * into the union's members, so they are collected as well.
		 */
		public boolean visitUnion(TDBUnion tdb_object) {
			this.fAssignValuesMap.put(tdb_object, this.fTestStep.getComponentIndex(tdb_object));
			return true;
		}

		public boolean visitEnum(TDBEnum tdb_object) {
			if(this.fTestStep.hasValue(tdb_object)) {
				TDBValue tdb_value = this.fTestStep.getValue(tdb_object);
				this.fAssignValuesMap.put(tdb_object, tdb_value);
			}
			return false;
		}

		/**
		 * Prefers the pointer target and falls back to the plain value when getPointerTarget
		 * returns null, so the map entry can hold either kind.
		 */
		public boolean visitPointer(TDBPointer tdb_object) {
			if(this.fTestStep.hasValue(tdb_object)) {
				Object tdbTarget = this.fTestStep.getPointerTarget(tdb_object);
				if(tdbTarget == null){
				    tdbTarget = this.fTestStep.getValue(tdb_object);
				}
				this.fAssignValuesMap.put(tdb_object, tdbTarget);
			}
			return false;
		}

		public boolean visitScalar(TDBScalar tdb_object) {
			if(this.fTestStep.hasValue(tdb_object)) {
				TDBValue tdb_value = this.fTestStep.getValue(tdb_object);
				this.fAssignValuesMap.put(tdb_object, tdb_value);
			}
			return false;
		}
	}

    /**
     * Receives the map from the visitor and only reads it; each visited step is changed through
     * the test step API with undo and redo state captured around the change.
     */
    private class MyTestStepListRunner extends TestStepListRunner {

        private final HashMap<TDBInterfaceObject, Object> fValuesMap;
        private final TDBTestStep fTestStep;

        MyTestStepListRunner(TDBTestobject tdb_testobject,
                HashMap<TDBInterfaceObject, Object> values,
                TDBTestStep testStep,
                TestCase testCase,
                boolean firstTestStepOnly) {

            super("Assigning Value to all Test Steps", tdb_testobject, testCase, firstTestStepOnly);

            this.fValuesMap = values;
            this.fTestStep = testStep;
        }

        @Override
        protected void processTestStep(TDBTestStep teststep) {
            // The source step is skipped because it already holds these values; generated steps
            // are never written.
            if( teststep == fTestStep
            || teststep.getTestStep().getTestItemType().contains(TestItemType.GENERATED))  {
                return;
            }

            // Union component indexes are set in a separate first pass, before any pointer or
            // value is written in the second pass. Only Integer entries are applied; any other
            // entry for a union, including null, is skipped.
            for(TDBInterfaceObject tdbObject : fValuesMap.keySet()){
                if(!canEdit(teststep, tdbObject)){
                    continue;
                }

                if(tdbObject instanceof TDBUnion){
                    final TDBUnion union = (TDBUnion)tdbObject;
                    final Object index = fValuesMap.get(tdbObject);
                    if(index instanceof Integer){
                        final SetUnionCompOperation operation = new SetUnionCompOperation(teststep, union);
                        operation.setUndoValue();
                        teststep.setComponentIndex(union, (Integer) index);
                        operation.setRedoValue();
                        addUndoOperation(operation);
                    }
                }
            }

            for(TDBInterfaceObject tdbObject : fValuesMap.keySet()){
                if(!canEdit(teststep, tdbObject)){
                    continue;
                }

                if(tdbObject instanceof TDBPointer){
                    final Object object = fValuesMap.get(tdbObject);
                    // The undo state is captured before either pointer branch changes the step,
                    // and the redo state after it.
                    SetPointerValueOperation operation = new SetPointerValueOperation(teststep, (TDBPointer) tdbObject);
                    operation.setUndoValue();
                    if(object instanceof TDBInterfaceObject){

                        Object o = (TDBInterfaceObject)object;
                        String name = null;
                        // A null-pointer target is passed through with no name. A dynamic object
                        // is passed with its own name. Any other object that is not already a
                        // pointer target is wrapped into one first.
                        if(o instanceof TDBNullPointerTarget){
                            //do not change value
                        }
                        else if(((TDBInterfaceObject)o).isDynamicObject()){
                            name = ((TDBInterfaceObject)o).getName();
                        }
                        else if(!(o instanceof TDBPointerTarget)){
                           o = TDBObjectFactory.createPointerTarget((TDBInterfaceObject)o);
                        }

                        teststep.setPointerValue(tdbObject, tdbObject.getDataType(), null, name, (TDBObject) o);
                    }
                    else if(object == null || object instanceof TDBValue){
                        TDBValue value = (TDBValue)object;
                        if(value != null){
                            value = value.clone();
                        }
                        teststep.setValue(tdbObject, tdbObject.getDataType(), value);
                    }
                    operation.setRedoValue();
                    addUndoOperation(operation);
                }
                else if(teststep.hasValue(tdbObject)) {
                    final Object object = fValuesMap.get(tdbObject);
                    if(object == null || object instanceof TDBValue){
                        TDBValue value = (TDBValue)object;
                        if(value != null){
                            value = value.clone();
                        }

                        final SetValueOperation operation = new SetValueOperation(teststep, tdbObject);
                        operation.setUndoValue();
                        teststep.setValue(tdbObject, tdbObject.getDataType(), value);
                        operation.setRedoValue();
                        addUndoOperation(operation);
                    }
                }
            }

        }
    }
}
