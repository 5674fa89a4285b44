/*
 * Puts back the original value of a test data entry that the test object history reports as
 * modified, and records each write for undo. Cell, header and tree selections each pass a new
 * RestoreValueRunnable to the inherited process method. The runnable acts only on editable
 * interface objects of test steps whose test object has an active test run. It asks
 * TDBTestobjectHistory for the original value text and writes it back as a union component, a
 * pointer target or a parsed value.
 */
package com.obbebex.tessy.tde.view.testdata.commands;

import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBPointerValue;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobjectHistory;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.commands.operations.AbstractTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.ComposedTestdataOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetPointerValueOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetUnionCompOperation;
import com.obbebex.tessy.tde.view.testdata.commands.operations.SetValueOperation;

import java.util.Arrays;
import java.util.List;

public class RestoreValue extends TestdataViewCommandHandler {

	@Override protected void handleCell(final TDBTestdataProvider provider, final TDBObject tdbObject) {
		processCell(provider, tdbObject, new RestoreValueRunnable());
	}

	@Override protected void handleHeader(final TDBTestdataProvider provider) {
		processHeader(provider, new RestoreValueRunnable());
	}

	@Override protected void handleTree(final TDBObject tdbObject) {
		processTree(tdbObject, new RestoreValueRunnable());
	}

	@Override
	protected ComposedTestdataOperation createOperation() {
		return new ComposedTestdataOperation(getTestdataViewer(), "Restore Value");
	}

	private class RestoreValueRunnable extends TestdataRunnable {

		@Override protected String getTaskName() {
			return "Restore Value";
		}

		@Override protected void process(final TDBObject tdbObject, final TDBTestdataProvider provider) {
			// Providers that are not test steps, and non-interface objects, are skipped, because
			// the history lookup below needs a TDBTestStep.
			if (!(provider instanceof TDBTestStep)) {
				return;
			}

			if (!(tdbObject instanceof TDBInterfaceObject)) {
				return;
			}

			final TDBTestStep testStep = (TDBTestStep) provider;
			final TDBInterfaceObject interfaceObject = (TDBInterfaceObject) tdbObject;

			if (!canEdit(testStep, interfaceObject)) {
				return;
			}

			final TestObject testObject = interfaceObject.getTestObject().getTestObject();
			final TestRun testRun = testObject.getActiveTestRun();

			// Without an active test run there is no run to look up in the history, so nothing is
			// restored.
			if (testRun == null) {
				return;
			}

			final TDBTestobjectHistory history = TDBFactory.getHistory(testObject);

			// Entries that the history does not report as modified are not written and add no undo
			// operation.
			if (!history.isModified(testRun, testStep, interfaceObject)) {
				return;
			}

			// The original text is parsed with the object's own data type; unlike Paste, no type
			// prefix is read from the text.
			final DataType dataType = interfaceObject.getDataType();
			final String value = history.getOriginalValue(testRun, testStep, interfaceObject);
			AbstractTestdataOperation operation = null;

			try {
				if (interfaceObject instanceof TDBUnion) {
					operation = new SetUnionCompOperation(testStep, (TDBUnion) interfaceObject);
					operation.setUndoValue();

					List<String> componentNames = Arrays.asList(((TDBUnion) interfaceObject).getComponentNames());
					// The stored text is looked up among the union's component names; a name that
					// is not found gives index -1, which is passed on unchanged.
					int index = componentNames.indexOf(value);
					testStep.setComponentIndex((TDBUnion) interfaceObject, index);

					operation.setRedoValue();
				} else {
					// A stored "-" is written as null; any other text is parsed for this object.
					final TDBValue tdbValue = "-".equals(value) ? null :
						TDBFactory.parseValue(interfaceObject, value, null, dataType);

					if (interfaceObject instanceof TDBPointer) {
						operation = new SetPointerValueOperation(testStep, (TDBPointer) interfaceObject);
						operation.setUndoValue();

						if (tdbValue instanceof TDBPointerValue) {
							TDBInterfaceObject targetObject = ((TDBPointerValue) tdbValue).getTargetObject();
							String name = targetObject.getQualifiedName();
							// Dynamic targets drop the part of the name up to and including the
							// first '.', so "a.b.c" becomes "b.c".
							if (targetObject.isDynamicObject()) {
								name = name.substring(name.indexOf('.') + 1);
							}
							testStep.setPointerValue(interfaceObject, interfaceObject.getDataType(),
									null, name, targetObject);
						} else {
							testStep.setValue(interfaceObject, interfaceObject.getDataType(), tdbValue);
						}

						operation.setRedoValue();
					} else {
						operation = new SetValueOperation(testStep, interfaceObject);
						operation.setUndoValue();
						testStep.setValue(interfaceObject, interfaceObject.getDataType(), tdbValue);
						operation.setRedoValue();
					}
				}
			} catch (Exception e) {
				throw new IllegalArgumentException(String.format("Value '%s' is not allowed for variable '%s'", value, interfaceObject.getQualifiedName()));
			}

			addUndoOperation(operation);
		}
	}
}
