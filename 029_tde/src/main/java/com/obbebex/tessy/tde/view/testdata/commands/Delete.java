/*
 * Clears test data values from a cell, a header or a tree selection. Each handler passes a
 * DeleteRunnable to the inherited processing routine. The runnable walks each editable interface
 * object with NodeVisitor. For enum, pointer and scalar nodes that hold a value, the visitor
 * records the old value, writes null, records the new value and adds the operation to the composed
 * "Delete Test Data" undo operation.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetPointerValueOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;

public class Delete extends TestdataViewCommandHandler {

	public Delete() {
	}

	@Override
	protected void handleCell(TDBTestdataProvider testDataProvider, TDBObject tdbObject) {
		processCell(testDataProvider, tdbObject, new DeleteRunnable());
	}

	@Override
	protected void handleHeader(TDBTestdataProvider testDataProvider) {
		// The header path runs the same DeleteRunnable as cells and trees, then drops EXECUTED
		// from a test step's states; other provider types keep theirs.
		processHeader(testDataProvider, new DeleteRunnable());
		// also remove executed state
		if (testDataProvider instanceof TDBTestStep) {
			TDBTestStep tdbTestStep = (TDBTestStep) testDataProvider;
			tdbTestStep.getTestStep().removeTestDataState(new TestDataState[]{TestDataState.EXECUTED});
		}
	}

	@Override
	protected void handleTree(TDBObject tdbObject) {
		processTree(tdbObject, new DeleteRunnable());
	}

	@Override
	protected ComposedTestdataOperation createOperation() {
		return new ComposedTestdataOperation(getTestdataViewer(), "Delete Test Data");
	}

	private class DeleteRunnable extends TestdataRunnable {

		@Override
		protected String getTaskName() {
			return "Delete Test Data";
		}

		@Override
		protected void process(TDBObject tdbObject, TDBTestdataProvider parentTestDataProvider) {
			// Objects that are not interface objects, or that canEdit rejects for this provider,
			// stay untouched and add no undo operation.
			if (!(tdbObject instanceof TDBInterfaceObject)) {
				return;
			}
			TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject) tdbObject;
			if (!canEdit(parentTestDataProvider, tdbInterfaceObject)) {
				return;
			}
			tdbInterfaceObject.accept(new NodeVisitor(parentTestDataProvider));
		}
	}

	private class NodeVisitor extends TDBTypedNodeVisitor {

		/**
		 * Provider whose values each visit method reads and clears; no other provider is written.
		 */
		final TDBTestdataProvider fProvider;

		NodeVisitor(TDBTestdataProvider provider) {
			fProvider = provider;
		}

		@Override
		public boolean visit(TDBObject object) {
			super.visit(object);
			// Ignores the result of super.visit and always returns false.
			return false;
		}

		public boolean visitEnum(TDBEnum tdb_object) {
			// Only a non-null value is cleared, so an already empty cell adds no undo operation;
			// setUndoValue runs before the write to capture the old value, and setRedoValue runs
			// after it to capture null.
			if (fProvider.getValue(tdb_object) != null) {
				SetValueOperation operation = new SetValueOperation(fProvider, tdb_object);
				operation.setUndoValue();
				fProvider.setValue(tdb_object, tdb_object.getDataType(), null);
				operation.setRedoValue();
				addUndoOperation(operation);
			}
			return false;
		}

		public boolean visitPointer(TDBPointer tdb_object) {
			if (fProvider.getValue(tdb_object) != null) {
				// Pointers use SetPointerValueOperation and setPointerValue, passing null for the
				// value and for both further pointer arguments.
				SetValueOperation operation = new SetPointerValueOperation(fProvider, tdb_object);
				operation.setUndoValue();
				fProvider.setPointerValue(tdb_object, tdb_object.getDataType(), null, null, null);
				operation.setRedoValue();
				addUndoOperation(operation);
			}
			return false;
		}

		public boolean visitScalar(TDBScalar tdb_object) {
			if (fProvider.getValue(tdb_object) != null) {
				SetValueOperation operation = new SetValueOperation(fProvider, tdb_object);
				operation.setUndoValue();
				fProvider.setValue(tdb_object, tdb_object.getDataType(), null);
				operation.setRedoValue();
				addUndoOperation(operation);
			}
			return false;
		}
	}
}
