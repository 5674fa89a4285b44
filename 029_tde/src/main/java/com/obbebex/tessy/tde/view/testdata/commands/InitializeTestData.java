/*
 * Fills selected test data with generated values, using options the user picks in an
 * InitValuesDialog. beforeExecute shows the dialog and, on OK, builds the TDBValueGenerator kept
 * in a field. Cell, header and tree selections then pass a new InitializeTestdataRunnable to the
 * matching inherited process method. The runnable sends a NodeVisitor over each editable interface
 * object. The visitor leaves the writing to the inherited InitializeValueVisitor and keeps an undo
 * operation only for nodes that this visitor reports as changed.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBValueGenerator;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.commands.operations.AbstractTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetPointerValueOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;
import com.obbebex.tessy.ui.commons.dialog.InitValuesDialog;
import com.obbebex.tessy.views.testitem.handler.InitializeValueVisitor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class InitializeTestData extends TestdataViewCommandHandler {
	/**
	 * Built anew by each beforeExecute that returns true, and read by every runnable when it
	 * processes an object. Processing therefore depends on beforeExecute having succeeded first;
	 * until then the field is null.
	 */
	private TDBValueGenerator generator;

	@Override
	protected boolean beforeExecute(ExecutionEvent event) {
		final Shell parent = HandlerUtil.getActiveShell(event);
		final InitValuesDialog dialog = new InitValuesDialog(parent);

		// Any result other than OK ends the command here, and a generator from an earlier run
		// stays in the field unchanged.
		if (dialog.open() != Window.OK) {
			return false;
		}

		String pattern = dialog.getPattern();
		String value = dialog.getValue();
		Long[] minMax = dialog.getRandom();
		Boolean ignoreVals = dialog.getIgnoreValues();
		boolean allArrayElements = dialog.initAllArrayElements();
		boolean overwriteDefaultValues = dialog.overwriteTestData();

		generator = new TDBValueGenerator(pattern, value, minMax, ignoreVals, allArrayElements, overwriteDefaultValues);

		return true;
	}

	@Override
	protected void handleCell(TDBTestdataProvider provider,
							  TDBObject tdbObject) {
		processCell(provider, tdbObject, new InitializeTestdataRunnable());
	}

	@Override
	protected void handleHeader(TDBTestdataProvider provider) {
		processHeader(provider, new InitializeTestdataRunnable());
	}

	@Override
	protected void handleTree(final TDBObject tdbObject) {
		processTree(tdbObject, new InitializeTestdataRunnable());
	}

	@Override
	protected ComposedTestdataOperation createOperation() {
		return new ComposedTestdataOperation(getTestdataViewer(), "Initialize Test Data");
	}

	private class NodeVisitor extends InitializeValueVisitor {
		public NodeVisitor(TDBValueGenerator generator, TDBTestdataProvider fProvider,
						   final DataType data_type) {
			super(generator, fProvider, data_type);
		}

		@Override
		public boolean visit(TDBObject object) {
			super.visit(object);
			return false;
		}

		/**
		 * Takes the undo snapshot of the enum before the inherited visit may change it. The
		 * operation is completed and kept only when the inherited visitEnum returns true;
		 * otherwise it is dropped. visitPointer and visitScalar follow the same pattern.
		 */
		@Override
		public boolean visitEnum(final TDBEnum tdb_object) {
			AbstractTestdataOperation operation = new SetValueOperation(getProvider(), tdb_object);
			operation.setUndoValue();

			if (super.visitEnum(tdb_object)) {
				operation.setRedoValue();
				addUndoOperation(operation);
			}

			return false;
		}

		@Override
		public boolean visitPointer(final TDBPointer tdb_object) {
			AbstractTestdataOperation operation = new SetPointerValueOperation(getProvider(), tdb_object);
			operation.setUndoValue();

			if (super.visitPointer(tdb_object)) {
				operation.setRedoValue();
				addUndoOperation(operation);
			}

			return false;
		}

		@Override
		public boolean visitScalar(final TDBScalar tdb_object) {
			AbstractTestdataOperation operation = new SetValueOperation(getProvider(), tdb_object);
			operation.setUndoValue();

			if (super.visitScalar(tdb_object)) {
				operation.setRedoValue();
				addUndoOperation(operation);
			}

			return false;
		}
	}

	private class InitializeTestdataRunnable extends TestdataRunnable {
		@Override
		protected String getTaskName() {
			return "Initialize Test Data";
		}

		@Override
		protected void process(final TDBObject tdbObject, final TDBTestdataProvider provider) {
			// Non-interface objects and objects that canEdit rejects are skipped before any
			// visitor is built. The visitor receives the object's own data type.
			if (!(tdbObject instanceof TDBInterfaceObject)) {
				return;
			}

			final TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject) tdbObject;

			if (!canEdit(provider, tdbInterfaceObject)) {
				return;
			}

			tdbInterfaceObject.accept(new NodeVisitor(generator, provider, tdbInterfaceObject.getDataType()));
		}
	}
}
