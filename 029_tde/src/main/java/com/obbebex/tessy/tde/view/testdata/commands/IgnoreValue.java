/*
 * Replaces the value of each selected test data entry with an ignore value created by TDBFactory
 * for that entry, and records every write for undo. Cell, header and tree selections each pass a
 * new IgnoreValueRunnable to the inherited process method for that selection kind. The runnable
 * sends a NodeVisitor over each object it gets. The visitor writes enums and scalars through
 * setValue and pointers through setPointerValue.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTypedNodeVisitor;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetPointerValueOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;

public class IgnoreValue extends TestdataViewCommandHandler {
	@Override
	protected void handleCell(TDBTestdataProvider provider,
							  TDBObject tdbObject) {
		processCell(provider, tdbObject, new IgnoreValueRunnable());
	}

	@Override
	protected void handleHeader(TDBTestdataProvider provider) {
		processHeader(provider, new IgnoreValueRunnable());
	}

	@Override
	protected void handleTree(final TDBObject tdbObject) {
		processTree(tdbObject, new IgnoreValueRunnable());
	}

	@Override
	protected ComposedTestdataOperation createOperation() {
		return new ComposedTestdataOperation(getTestdataViewer(), "Ignore Value");
	}

	private class NodeVisitor extends TDBTypedNodeVisitor {
		/**
		 * Provider used for canEdit, for the undo operations and for the setter calls; each
		 * process call builds a new visitor, so one visitor serves one provider.
		 */
		final TDBTestdataProvider fProvider;

		NodeVisitor(final TDBTestdataProvider provider) {
			super();
			fProvider = provider;
		}

		/**
		 * Runs the inherited visit and then returns false whatever that produced.
		 */
		@Override
		public boolean visit(TDBObject object) {
			super.visit(object);

			return false;
		}

		public boolean visitEnum(final TDBEnum tdb_object) {
			setIgnoreValue(tdb_object);

			return false;
		}

		/**
		 * Pointers go through setPointerValue with null for the last two arguments, and their undo
		 * state is kept by SetPointerValueOperation.
		 */
		public boolean visitPointer(final TDBPointer tdb_object) {
			if (!canEdit(fProvider, tdb_object)) {
				return false;
			}

			SetValueOperation operation = new SetPointerValueOperation(fProvider, tdb_object);
			// The undo snapshot is taken before the write and the redo snapshot after it, so the
			// pair brackets exactly this change; objects rejected by canEdit get no operation.
			operation.setUndoValue();

			fProvider.setPointerValue(tdb_object, tdb_object.getDataType(),
					TDBFactory.createIgnoreValue(tdb_object), null, null);

			operation.setRedoValue();
			addUndoOperation(operation);

			return false;
		}

		public boolean visitScalar(final TDBScalar tdb_object) {
			setIgnoreValue(tdb_object);

			return false;
		}

		/**
		 * Shared write for enums and scalars: it skips objects canEdit rejects, and otherwise
		 * stores an ignore value under the object's own data type and records the change.
		 */
		private void setIgnoreValue(final TDBInterfaceObject tdb_object) {
			if (!canEdit(fProvider, tdb_object)) {
				return;
			}

			SetValueOperation operation = new SetValueOperation(fProvider, tdb_object);
			operation.setUndoValue();

			fProvider.setValue(tdb_object, tdb_object.getDataType(), TDBFactory.createIgnoreValue(tdb_object));

			operation.setRedoValue();
			addUndoOperation(operation);
		}
	}

	private class IgnoreValueRunnable extends TestdataRunnable {
		@Override
		protected String getTaskName() {
			return "Ignore Value";
		}

		@Override
		protected void process(final TDBObject tdbObject,
				final TDBTestdataProvider provider) {
			tdbObject.accept(new NodeVisitor(provider));
		}
	}
}
