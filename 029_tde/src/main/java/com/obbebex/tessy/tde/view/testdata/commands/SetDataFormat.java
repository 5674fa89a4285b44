/*
 * Changes the data format of interface objects in the tree to one the user picks in a
 * SetDataFormatDialog. Only tree selections are handled. handleTree opens the dialog and, on OK,
 * passes the chosen format to a new SetDataFormatRunnable for processTree. For each editable
 * array, integer or structure object, the runnable executes a SetDataFormatOperation and hands it
 * to addUndoOperation.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.idb.api.IFDataFormat;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetDataFormatOperation;
import com.obbebex.tessy.ui.commons.dialog.SetDataFormatDialog;
import com.obbebex.ui.commons.UI;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.window.Window;

public class SetDataFormat extends TestdataViewCommandHandler {
	@Override
	protected void handleTree(final TDBObject tdbObject) {
		IFObject ifObject = null;
		IFDataFormat initialValue = IFDataFormat.NONE;

		if (tdbObject instanceof TDBInterfaceObject) {
			ifObject = ((TDBInterfaceObject) tdbObject).getInterfaceObject();
			initialValue = ifObject.getDataFormat();
		}

		// The dialog gets the interface object of the selected node, or null when the node is not
		// an interface object.
		final SetDataFormatDialog dialog = new SetDataFormatDialog(UI.getShell(), ifObject);

		if (dialog.open() != Window.OK) {
			return;
		}

		final IFDataFormat dataFormat = dialog.getDataFormat();

		processTree(tdbObject, new SetDataFormatRunnable(dataFormat));
	}

	@Override
	protected ComposedTestdataOperation createOperation() {
		return new ComposedTestdataOperation(getTestdataViewer(), "Convert to Data Format");
	}

	private class SetDataFormatRunnable extends TestdataRunnable {
		private final IFDataFormat dataFormat;
		/**
		 * Objects this runnable has already handled. The set lasts for one processTree call,
		 * because handleTree builds a new runnable each time.
		 */
		private final Set<TDBInterfaceObject> visitedInterfaceObjects;

		public SetDataFormatRunnable(final IFDataFormat dataFormat) {
			this.dataFormat = dataFormat;
			visitedInterfaceObjects = new HashSet<>();
		}

		@Override
		protected String getTaskName() {
			return "Convert to Data Format";
		}

		@Override
		protected void process(final TDBObject tdbObject, final TDBTestdataProvider provider) {
			if (!(tdbObject instanceof TDBInterfaceObject)) {
				return;
			}

			final TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject) tdbObject;
			final IFType type = tdbInterfaceObject.getInterfaceObject().getType();

			// Booleans are excluded before the type test below, which lets through only arrays,
			// integer types and structures.
			if (type == IFType.BOOLEAN) {
				return;
			}

			if (type != IFType.ARRAY && !type.isInteger() && !type.isStructure()) {
				return;
			}

			if (!canEdit(provider, tdbInterfaceObject)) {
				return;
			}

			final IFDataFormat oldDataFormat;
			final IFDataFormat newDataFormat;

			// an object already converted in this run gets a no-op operation
			if (visitedInterfaceObjects.contains(tdbInterfaceObject)) {
				oldDataFormat = null;
				newDataFormat = null;
			} else {
				oldDataFormat = tdbInterfaceObject.getInterfaceObject().getDataFormat();
				newDataFormat = dataFormat;
				visitedInterfaceObjects.add(tdbInterfaceObject);
			}

			// Unlike the value commands, this write happens inside the operation: execute applies
			// it, and then the same operation is registered for undo.
			final SetDataFormatOperation operation =
					new SetDataFormatOperation(provider, tdbInterfaceObject, oldDataFormat, newDataFormat);
			operation.execute();
			addUndoOperation(operation);
		}
	}
}
