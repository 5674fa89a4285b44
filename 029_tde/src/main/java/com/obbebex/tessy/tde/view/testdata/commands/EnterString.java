/*
 * Writes a string into a one-dimensional char-like array, starting at the selected element. Each
 * character goes into one element as a hex literal, followed by a terminating zero. For a cell the
 * string is written into one provider. From the tree, a CteTestdataProvider is handled as a cell,
 * while a TDBTestobject gets the string in every test step through a TestStepListRunner. Each
 * element write is a SetValueOperation added to the composed "Enter String" undo operation.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.cte.api.CteTestdataProvider;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tde.dialog.EnterStringDialog;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;

import java.util.EnumSet;
import java.util.List;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;

public class EnterString extends TestdataViewCommandHandler {

	public EnterString() {
	}

	// -------------------- handle table cell --------------------

	@Override
	protected void handleCell(TDBTestdataProvider testDataProvider, TDBObject tdbObject) {
		TDBArray tdbArray = this.getArray(tdbObject);
		if (tdbArray == null) {
			return;
		}
		int beginIndex = this.getArrayIndex(tdbObject);
		if (beginIndex == -1) {
			return;
		}

		// check char type, get limit
		int charLimit = this.getCharLimit(tdbArray, beginIndex);
		// A limit below 1 means the type or dimensions do not fit (-1), or there is no room for
		// one character plus the terminator.
		if (charLimit < 1) {
			return;
		}

		// ask string
		String input = this.getInput(charLimit);
		if (input == null) {
			return;
		}

		// set string
		this.setStringValue(testDataProvider, tdbArray, input, beginIndex);
		this.refresh();
	}

	// -------------------- handle tree view --------------------

	@Override
	protected void handleTree(TDBObject tdbObject) {
		Object testDataProvider = getTestdataProvider();
		if (testDataProvider instanceof CteTestdataProvider) {
			// A CteTestdataProvider is passed straight to handleCell, so only that provider is
			// written.
			this.handleCell((CteTestdataProvider) testDataProvider, tdbObject);
			return;
		}
		if (!(testDataProvider instanceof TDBTestobject)) {
			return;
		}
		final TDBArray tdbArray = this.getArray(tdbObject);
		if (tdbArray == null) {
			return;
		}
		final int beginIndex = this.getArrayIndex(tdbObject);
		if (beginIndex == -1) {
			return;
		}

		// check char type, get limit
		int charLimit = this.getCharLimit(tdbArray, beginIndex);
		if (charLimit < 1) {
			return;
		}

		// ask string
		final String input = this.getInput(charLimit);
		if (input == null) {
			return;
		}

		// set string in every test step
		IRunnableWithProgress runnable = new TestStepListRunner("Setting string value...",
				(TDBTestobject) testDataProvider) {

			@Override
			protected void processTestStep(TDBTestStep teststep) {
				setStringValue(teststep, tdbArray, input, beginIndex);
			}
		};
		this.runWithProgress(runnable, true);
		this.refresh();
	}

	// -------------------- getters & setters --------------------

	@Override
	protected ComposedTestdataOperation createOperation() {
		return new ComposedTestdataOperation(getTestdataViewer(), "Enter String");
	}

	// -------------------- helpers --------------------

	private TDBArray getArray(TDBObject tdbObject) {
		if (tdbObject instanceof TDBArray) {
			return (TDBArray) tdbObject;
		}
		TDBObject parent = tdbObject == null ? null : tdbObject.getParent();
		if (parent instanceof TDBArray) {
			return (TDBArray) parent;
		}
		return null;
	}

	/**
	 * Gives the start index matching getArray: 0 when the array itself is selected, otherwise the
	 * element's position among its parent's children, which is -1 if it is not found.
	 */
	private int getArrayIndex(TDBObject tdbObject) {
		if (tdbObject instanceof TDBArray) {
			return 0;
		}
		TDBObject parent = tdbObject == null ? null : tdbObject.getParent();
		if (parent instanceof TDBArray) {
			return parent.getChildren().indexOf(tdbObject);
		}
		return -1;
	}

	private int getCharLimit(TDBArray tdbArray, int beginIndex) {
		IFArray array = (IFArray) tdbArray.getInterfaceObject();
		if (array == null) {
			return -1;
		}
		IFType type = array.getArrayType().getType();
		if (!EnumSet.of(IFType.CHAR, IFType.UINT8, IFType.INT8).contains(type)) {
			return -1;
		}
		List<IFObject> dimensions = array.getDimensions();
		if (dimensions.size() != 1) {
			return -1;
		}
		// One element is reserved for the terminator; for an array of size 10 starting at index 3,
		// the limit is 10 - 3 - 1 = 6.
		return dimensions.get(0).getSize() - beginIndex - 1;
	}

	private String getInput(int charLimit) {
		EnterStringDialog dialog = new EnterStringDialog(this.getShell(), charLimit);
		if (dialog.open() != Window.OK) {
			return null;
		}
		String inputStr = dialog.getInput();
		// An empty string is treated like Cancel, so no terminator alone is written.
		if (inputStr.isEmpty()) {
			return null;
		}
		return inputStr;
	}

	private void setStringValue(TDBTestdataProvider testDataProvider, TDBArray tdbArray, String input, int beginIndex) {
		TDBObjectList array = tdbArray.getChildren();
		// The loop runs input.length() + 1 times; the indices stay inside the array only while the
		// input is no longer than the char limit. With 6 characters from index 3, indices 3 to 8
		// get characters and index 9 gets 0.
		for (int i = 0; i <= input.length(); i++) {
			TDBInterfaceObject tdbObject = (TDBInterfaceObject) array.get(i + beginIndex);
			if (!this.canEdit(testDataProvider, tdbObject)) {
				// A non-editable element is skipped but its index is still consumed, so its
				// character is dropped rather than shifted to the next element.
				continue;
			}
			SetValueOperation operation = new SetValueOperation(testDataProvider, tdbObject);
			operation.setUndoValue();

			// character as hex value, terminating zero after the last one
			TDBValue tdbValue;
			if (i == input.length()) {
				tdbValue = TDBFactory.parseValue(tdbObject, "0", null);
			} else {
				String character =
						"0x" + Integer.toHexString(input.charAt(i)).toUpperCase();
				tdbValue = TDBFactory.parseValue(tdbObject, character, null);
			}
			testDataProvider.setValue(tdbObject, tdbObject.getDataType(), tdbValue);
			operation.setRedoValue();
			this.addUndoOperation(operation);
		}
	}
}
