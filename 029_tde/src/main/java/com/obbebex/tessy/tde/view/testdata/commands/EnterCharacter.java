/*
 * Sets a single CHAR, UINT8 or INT8 cell to a character chosen in EnterCharacterDialog. The
 * character is written as an uppercase hex literal parsed by TDBFactory.parseValue. The write is
 * wrapped in a SetValueOperation that becomes part of the composed "Enter Character" undo
 * operation.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tde.dialog.EnterCharacterDialog;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;

import java.util.EnumSet;

import org.eclipse.jface.window.Window;

public class EnterCharacter extends TestdataViewCommandHandler {

	public EnterCharacter() {
	}

	@Override
	protected void handleCell(TDBTestdataProvider testDataProvider, TDBObject tdbObject) {
		if (tdbObject instanceof TDBArrayElement) {
			// For an array element, the object returned by getArrayType is checked and written
			// instead of the element itself.
			tdbObject = ((TDBArrayElement) tdbObject).getArrayType();
		}
		if (!(tdbObject instanceof TDBInterfaceObject)) {
			return;
		}
		TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject) tdbObject;
		IFType type = tdbInterfaceObject.getInterfaceObject().getType();
		// Any other type returns before the dialog opens.
		if (!EnumSet.of(IFType.CHAR, IFType.UINT8, IFType.INT8).contains(type)) {
			return;
		}

		// ask character
		String input = this.getInput();
		// null means the dialog was not closed with OK; nothing is written.
		if (input == null) {
			return;
		}

		// set character
		this.doSetValue(testDataProvider, tdbInterfaceObject, input);
		this.refresh();
	}

	@Override
	protected ComposedTestdataOperation createOperation() {
		return new ComposedTestdataOperation(getTestdataViewer(), "Enter Character");
	}

	private String getInput() {
		EnterCharacterDialog dialog = new EnterCharacterDialog(this.getShell());
		if (dialog.open() != Window.OK) {
			return null;
		}
		int character = dialog.getInput();

		// format as hex value
		return "0x" + Integer.toHexString(character).toUpperCase();
	}

	private void doSetValue(TDBTestdataProvider testDataProvider, TDBInterfaceObject tdbInterfaceObject, String input) {
		SetValueOperation operation = new SetValueOperation(testDataProvider, tdbInterfaceObject);
		// The undo value is captured before setValue and the redo value after it, so the operation
		// spans exactly this write.
		operation.setUndoValue();
		TDBValue tdbValue = TDBFactory.parseValue(tdbInterfaceObject, input, null);
		testDataProvider.setValue(tdbInterfaceObject, tdbInterfaceObject.getDataType(), tdbValue);
		operation.setRedoValue();
		this.addUndoOperation(operation);
	}
}
