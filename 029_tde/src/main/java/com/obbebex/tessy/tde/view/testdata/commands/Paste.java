/*
 * Pastes tab-separated text from the system clipboard into the test data grid, one clipboard cell
 * per target cell, and records each write for undo. PasteRunnable reads and parses the clipboard
 * once, before processing, into a table whose rows all have the same width. process then takes the
 * entry at the row given by the object index and the column given by the provider index. Depending
 * on the object's kind, the entry is written as a union component choice, a pointer target or a
 * parsed value.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerValue;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.MatrixViewerHelper;
import com.obbebex.tessy.tde.view.testdata.commands.operations.AbstractTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetPointerValueOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetUnionCompOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.ui.PlatformUI;

public class Paste extends TestdataViewCommandHandler {
	@Override
	protected void handleCell(TDBTestdataProvider provider,
			TDBObject tdbObject) {
		processCell(provider, tdbObject, new PasteRunnable());
	}

	@Override
	protected void handleTree(final TDBObject tdbObject) {
		processTree(tdbObject, new PasteRunnable());
	}

	@Override
	protected void handleHeader(TDBTestdataProvider provider) {
		processHeader(provider, new PasteRunnable());
	}

	private String[][] getValuesFromClipboard() {
		// The clipboard is disposed in the finally block whether or not reading succeeds.
		Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
		TextTransfer textTransfer = TextTransfer.getInstance();
		Object clipboardContents;
		try {
			clipboardContents = clipboard.getContents(textTransfer);
		} finally {
			clipboard.dispose();
		}

		// Anything other than text yields an empty table, which makes beforeExecute return false,
		// so nothing is pasted.
		if (!(clipboardContents instanceof String)) {
			return new String[0][];
		}

		String copyPasteContents = (String) clipboardContents;
		// A single trailing line break ends the last row and does not start a new one.
		copyPasteContents = copyPasteContents.replaceFirst("\r?\n\\z", "");
		String[] rows = copyPasteContents.split("\r\n|\n", -1);

		// Example: "a\tb\tc\nd\te\n" becomes the rows "a\tb\tc" and "d\te". Their widths 3 and 2
		// give a column count of 2, so the table is [a,b],[d,e]. The -1 limits keep empty fields,
		// so an empty clipboard string still gives one row with one empty cell.
		String[][] values = new String[rows.length][];
		int columnLenght = -1;

		for (int i = 0; i < rows.length; i++) {
			values[i] = rows[i].split("\t", -1);

			if (columnLenght == -1) {
				columnLenght = values[i].length;
			} else {
				columnLenght = Math.min(columnLenght, values[i].length);
			}
		}

		// remove exceeded columns
		for(int i = 0; i < rows.length; i++) {
			String[] row = new String[columnLenght];
			System.arraycopy(values[i], 0, row, 0, columnLenght);
			values[i] = row;
		}

		return values;
	}

	@Override
	protected ComposedTestdataOperation createOperation() {
		return new ComposedTestdataOperation(getTestdataViewer(),"Paste Test Data");
	}
	private class PasteRunnable extends TestdataRunnable {
		private String[][] values;

		@Override
		protected String getTaskName() {
			return "Paste Test Data";
		}

		@Override
		protected boolean beforeExecute() {
			values = getValuesFromClipboard();

			return (values.length > 0);
		}

		@Override
		protected void process(final TDBObject tdbObject, final TDBTestdataProvider provider) {
			int col = getProviderIndex();
			int row = getTDBObjectIndex();

			// The row is checked first, so values[0] is read only when the table has a row. After
			// truncation every row has the width of values[0].
			if (row >= values.length || col >= values[0].length) {
				return;
			}

			if (!(tdbObject instanceof TDBInterfaceObject)) {
				return;
			}

			final TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject) tdbObject;

			if (!canEdit(provider, tdbInterfaceObject)) {
				return;
			}

			String value = values[row][col];
			DataType dataType = null;
			// When splitting on '#' gives exactly two parts, the part before is taken as a data
			// type name and the part after as the value; otherwise the whole text stays the value.
			// Without a prefix, a test step whose item type contains MASTER uses the Generator
			// data type.
			String[] toks = value.split("#");

			if (toks.length == 2) {
				value = toks[1];
				dataType = DataType.valueOf(toks[0]);
			} else if (provider instanceof TDBTestStep && ((TDBTestStep) provider).getTestStep().getTestItemType().contains(TestItemType.MASTER)) {
				dataType = DataType.Generator;
			}

			if (value.isEmpty() || !MatrixViewerHelper.isActive(provider, tdbInterfaceObject)) {
				return;
			}

			AbstractTestdataOperation operation = null;

			try {
				if (tdbInterfaceObject instanceof TDBUnion) {
					operation = new SetUnionCompOperation(provider, (TDBUnion) tdbInterfaceObject);
					operation.setUndoValue();
					List<String> componentNames = Arrays.asList(((TDBUnion) tdbInterfaceObject).getComponentNames());
					// The text is treated as a component name; a name that is not in the list
					// gives index -1, which is passed on as it is.
					int index = componentNames.indexOf(value);
					provider.setComponentIndex((TDBUnion) tdbInterfaceObject, index);
					operation.setRedoValue();
				} else {
					// A single "-" stands for no value and is written as null.
					final TDBValue tdbValue = "-".equals(value) ? null :
							TDBFactory.parseValue(tdbInterfaceObject, value, null, dataType);

					if (tdbInterfaceObject instanceof TDBPointer) {
						operation = new SetPointerValueOperation(provider,
								(TDBPointer) tdbInterfaceObject);
						operation.setUndoValue();

						if (tdbValue instanceof TDBPointerValue) {
							TDBInterfaceObject targetObject = ((TDBPointerValue) tdbValue).getTargetObject();
							String name = targetObject.getQualifiedName();
							// Dynamic targets drop everything up to and including the first '.',
							// so "a.b.c" becomes "b.c".
							if (targetObject.isDynamicObject()) {
								name = name.substring(name.indexOf('.') + 1);
							}
							provider.setPointerValue(tdbInterfaceObject,
									tdbInterfaceObject.getDataType(), null, name, targetObject);
						} else {
							provider.setValue(tdbInterfaceObject, tdbInterfaceObject.getDataType(), tdbValue);
						}

						operation.setRedoValue();
					} else {
						operation = new SetValueOperation(provider, tdbInterfaceObject);
						operation.setUndoValue();
						provider.setValue(tdbInterfaceObject, tdbInterfaceObject.getDataType(), tdbValue);
						operation.setRedoValue();
					}
				}
			} catch (Exception e) {
				throw new IllegalArgumentException(String.format("Value '%s' is not allowed for variable '%s'", value, tdbInterfaceObject.getQualifiedName()));
			}

			addUndoOperation(operation);
		}
	}
}
