/*
 * A command that takes the evaluation mode of one expected value cell in a test step and applies
 * it to the same interface object in the test steps the user picks in a dialog. handleCell checks
 * the cell, asks for the scope and reads the source mode. For the Diff mode it also reads the
 * difference. It then runs MyTestStepListRunner with progress, which rewrites each editable step's
 * expected value in the new mode. Each change is recorded as a SetValueOperation before the tree
 * object is refreshed.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.dialog.SelectTestStepsDialog;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class AssignEvalModeToAllTestSteps extends TestdataViewCommandHandler 
{

	@Override
	protected void handleCell(TDBTestdataProvider provider, TDBObject tdbObject) {
		
		// Only expected value cells of interface objects that belong to a test step qualify; any
		// other cell returns silently, without showing the dialog.
		if( !(tdbObject instanceof TDBInterfaceObject) ) {
			return;
		}
		
		if( DataType.Expected!=tdbObject.getDataType()) {
			return;
		}
		
		if( !(provider instanceof TDBTestStep) ) {
			return;
		}
		
		
		SelectTestStepsDialog dialog = new SelectTestStepsDialog(getShell(), "Assign Evaluation Mode to Test Steps...");
		// Cancelling the dialog leaves all data unchanged.
		if( dialog.open() != Dialog.OK ) {
			return;
		}
		
		final TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject) tdbObject;
		final TDBTestStep tdbTestStep = (TDBTestStep) provider;
		final TDBTestobject tdbTestObject = tdbTestStep.getTDBTestObject();
		final TDBValue tdbValue = tdbTestStep.getValue( tdbInterfaceObject );
		
		

		
		TestCase testCase = null;
		boolean firstTestStepOnly = false;
		// A null testCase means all test cases; firstTestStepOnly limits each case to its first
		// step. The default branch keeps null and false, the same as all steps of all test cases.
		switch( dialog.getSelection() ) {
		case ALL_TESTSTEPS_OF_SELECTED_TESTCASE:
			firstTestStepOnly = false;
			testCase = tdbTestStep.getTestStep().getTestCase();
			break;
		case ALL_TESTSTEPS_OF_ALL_TESTCASES:
			firstTestStepOnly = false;
			testCase = null;
			break;
		case FIRST_TESTSTEP_OF_ALL_TESTCASES:
			firstTestStepOnly = true;
			testCase = null;
			break;
		    default:
			    break;
		}
		
		
		// Checked only after the dialog, so a cell with no value ends the command after the user
		// has confirmed.
		if(tdbValue == null) {
			return;
		}

		final TDBEvaluationMode tdb_mode = tdbValue.getEvaluationMode();
		final String value_2;
		if (TDBEvaluationMode.Diff == tdb_mode) {
			// Takes the text after the ± sign as the difference; for example, "5 ± 0.5" gives
			// "0.5". The split needs a ± in the text, or index 1 does not exist.
			value_2 = tdbValue.getExpectedValue(null, null).split("±")[1].trim();
		} else {
			value_2 = null;
		}

		
		IRunnableWithProgress runnable = new MyTestStepListRunner(tdbTestObject, tdbInterfaceObject, tdb_mode, value_2, testCase, firstTestStepOnly );
		runWithProgress(runnable, true);
		
		refreshObject( getSelectedTreeObject() );
		
	}
	
	
	
	

	@Override
	protected ComposedTestdataOperation createOperation() {
		return new ComposedTestdataOperation( getTestdataViewer(), "Assign Evaluation Mode to All Test Steps");
	}	
	
	
	
	private class MyTestStepListRunner extends TestStepListRunner
	{
		private final TDBInterfaceObject fTDBObject;
		private final TDBEvaluationMode fTDBMode;
		/**
		 * Difference taken from the source cell; null unless the mode is Diff.
		 */
		private final String fValue_2;

		/**
		 * @param tdb_testobject
		 * @param tdb_object
		 * @param tdb_mode - evaluation mode to assign
		 * @param value_2 - difference value, used for the diff mode
		 * @param testCase - if null all testcases 
		 * @param firstTestStepOnly - if true - only process first teststep of each testcase
		 */
		MyTestStepListRunner(TDBTestobject tdb_testobject, TDBInterfaceObject tdb_object, TDBEvaluationMode tdb_mode, String value_2, TestCase testCase, boolean firstTestStepOnly) {
			super("Assigning evaluation mode to all Test Steps", tdb_testobject, testCase, firstTestStepOnly );
			this.fTDBObject = tdb_object;
			this.fTDBMode = tdb_mode;
			this.fValue_2 = value_2;
		}

		@Override
		protected void processTestStep(final TDBTestStep teststep) {

			// Steps that canEdit rejects are skipped without any change.
			if( !canEdit( teststep, fTDBObject) ) {
				return;
			}
			
			TDBValue tdb_value = teststep.getValue( fTDBObject );
			if (tdb_value == null) {
				return;
			}

			String value = tdb_value.getValue(DataType.Expected);
			if (value == null) {
				return;
			}
			
			// Recovers the base value from the current mode: range "1:3" gives "1", diff "5 ± 0.5"
			// gives "5", and any other mode keeps the whole text.
			String value_1 = null;
			
			//extract orig value
			if (TDBEvaluationMode.Range == tdb_value.getEvaluationMode()) { // range
				String[] values = value.split(":");
				value = value_1 = values[0].trim(); // lower bound value
			} else if (TDBEvaluationMode.Diff == tdb_value.getEvaluationMode()) {// diff
				String[] values = value.split("±");
				value = value_1 = values[0].trim();
			}
			else {// expected
				value_1 = value;
			}

			// create value with new eval mode
			if (TDBEvaluationMode.Range == fTDBMode) {
				// A range collapses to the base value on both bounds; for example, "1" becomes
				// "1:1".
				value = String.format("%s:%s", value, value);
			} else if (TDBEvaluationMode.Diff == fTDBMode) {
				// Reuses the source cell's difference for every step; for example, a base of "7"
				// and a difference of "0.5" give "7 ± 0.5". Any other mode keeps the plain base
				// value.
				value = String.format("%s %s %s", value_1, "±", fValue_2);
			}


			// operate
			SetValueOperation operation = new SetValueOperation(teststep, fTDBObject);
			// The undo state is captured before setValue and the redo state after it; reversing
			// this order would record the same state twice, and undo would do nothing.
			operation.setUndoValue();
			tdb_value = TDBFactory.createExpectedValue(fTDBObject, fTDBMode, value);
			teststep.setValue(fTDBObject, fTDBObject.getDataType(), tdb_value);
			operation.setRedoValue();
			addUndoOperation(operation);
		}
	}

}
