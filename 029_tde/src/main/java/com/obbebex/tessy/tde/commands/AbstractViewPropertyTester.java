/*
 * Base for property testers that decide command enablement from the state of the test data view.
 * Lookups go through TestDataViewHelper. hasValue and canModify resolve the selected test step and
 * the interface object behind a tree node, then walk the data type recursively. Scalars, enums and
 * pointers are checked against the step directly, array elements defer to their array type, and
 * arrays, unions and structs defer to their children. The two trace methods are called as a pair
 * around a test so that one console line shows the inputs and the result.
 */
package com.obbebex.tessy.tde.commands;

import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBObjectList;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBStruct;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tde.view.testdata.MatrixViewer;
import com.obbebex.tessy.tde.view.testdata.TestdataView;

import java.util.Iterator;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.swt.dnd.Clipboard;

public abstract class AbstractViewPropertyTester
				extends PropertyTester {

	/**
	 * Read once, when the class loads, from the system property, so tracing cannot be switched on
	 * later in a running session.
	 */
	protected final static boolean	fTrace =
										Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.tde.commands.trace", "false"));

	protected TestdataView getTestdataView() {
		return TestDataViewHelper.getTestdataView();
	}

	protected MatrixViewer getTestdataViewer() {
		return TestDataViewHelper.getTestdataViewer();
	}

	protected Object getTestdataViewerProvider() {
		return TestDataViewHelper.getTestdataProvider();
	}

	protected TDBInterfaceObject getSelectedInterfaceObject() {
		return TestDataViewHelper.getSelectedInterfaceObject();
	}

	protected TDBValue getSelectedValue() {
		return TestDataViewHelper.getSelectedValue();
	}

	protected TDBValue getTDBValue(
								final Object object) {
		return TestDataViewHelper.getTDBValue(object);
	}

	/**
	 * Uses the view's selected test step, not a step tied to the object. The answer is therefore
	 * false whenever the view shows a provider that is not a test step.
	 */
	protected boolean hasValue(
								final Object object) {
		return hasValue(TestDataViewHelper.getSelectedTestStep(), getInterfaceObject(object));
	}

	private boolean hasValue(
								final TDBTestStep tdb_teststep,
								final TDBObject tdb_object) {
		if ((null != tdb_teststep) && (null != tdb_object)) {
			// Leaf kinds ask the step directly, and any object kind not matched below falls
			// through to false.
			if (tdb_object instanceof TDBScalar) {
				return tdb_teststep.hasValue(tdb_object);
			} else if (tdb_object instanceof TDBEnum) {
				return tdb_teststep.hasValue(tdb_object);
			} else if (tdb_object instanceof TDBPointer) {
				return tdb_teststep.hasValue(tdb_object);
			} else if (tdb_object instanceof TDBArrayElement) {
				// An element is checked through its whole array, so element [2] reports true if
				// any element of that array has a value.
				return hasValue(tdb_teststep, ((TDBArrayElement) tdb_object).getArrayType());
			} else if (tdb_object instanceof TDBArray) {
				return hasValue(tdb_teststep, tdb_object.getChildren());
			} else if (tdb_object instanceof TDBUnion) {
				return hasValue(tdb_teststep, tdb_object.getChildren());
			} else if (tdb_object instanceof TDBStruct) {
				return hasValue(tdb_teststep, tdb_object.getChildren());
			}
		}
		return false;
	}

	/**
	 * A null step or object, or an unmatched kind, gives true. Scalars, enums and pointers go
	 * through the single-value overload, while arrays, unions, structs and array elements end in
	 * the list overload.
	 */
	private boolean canModify(
								final TDBTestStep tdb_teststep,
								final TDBObject tdb_object) {
		if ((null != tdb_teststep) && (null != tdb_object)) {
			if (tdb_object instanceof TDBScalar) {
				return canModify(tdb_teststep.getValue((TDBScalar) tdb_object));
			} else if (tdb_object instanceof TDBEnum) {
				return canModify(tdb_teststep.getValue((TDBEnum) tdb_object));
			} else if (tdb_object instanceof TDBPointer) {
				return canModify(tdb_teststep.getValue((TDBPointer) tdb_object));
			} else if (tdb_object instanceof TDBArrayElement) {
				return canModify(tdb_teststep, ((TDBArrayElement) tdb_object).getArrayType());
			} else if (tdb_object instanceof TDBArray) {
				return canModify(tdb_teststep, tdb_object.getChildren());
			} else if (tdb_object instanceof TDBUnion) {
				return canModify(tdb_teststep, tdb_object.getChildren());
			} else if (tdb_object instanceof TDBStruct) {
				return canModify(tdb_teststep, tdb_object.getChildren());
			}
		}
		return true;
	}

	private boolean canModify(
								final TDBValue tdb_value) {
		return true;
	}

	protected boolean canModify(
				final Object object) {
		return canModify(TestDataViewHelper.getSelectedTestStep(), getInterfaceObject(object));
	}

	private boolean canModify(
								final TDBTestStep tdb_teststep,
								final TDBObjectList tdb_object_list) {
		return false;
	}

	/**
	 * @return true if any object of the list has a value in the test step
	 */
	private boolean hasValue(
								final TDBTestStep tdb_teststep,
								final TDBObjectList tdb_object_list) {

		// A null or empty list yields false. The loop stops at the first member that has a value,
		// recursing into nested structs and arrays.
		if ((null != tdb_object_list) && (!tdb_object_list.isEmpty())) {
			for (Iterator<TDBObject> iterator = tdb_object_list.iterator(); iterator.hasNext();) {
				TDBObject	tdb_object = iterator.next();
				
				if (hasValue(tdb_teststep, tdb_object)) {
					return true;
				}
			}
		}
		return false;
	}


	protected TDBInterfaceObject getInterfaceObject(
								final Object object) {

		return TestDataViewHelper.getInterfaceObject(object);
	}

	protected boolean validTestdataProvider() {
		return TestDataViewHelper.validTestdataProvider();
	}

	protected Clipboard getClipboard() {
		return TestDataViewHelper.getClipboard();
	}
	
	
	/**
	 * Prints the first half of a trace line without a newline, so trace(boolean) must follow to
	 * end the line with the result. Null arguments print as "null", and args is not printed.
	 */
	protected void trace(
								final String source,
								final TDBInterfaceObject interface_object,
								final Object receiver,
								final String property,
								final Object[] args,
								final Object expectedValue) {

		if (fTrace) {

			System.out.printf("%s (receiver=%s object=%s property=%s expectedValue=%s) = ",	source,
																							(null == receiver) ? "null" : receiver.getClass().getName(),
																							(null == interface_object) ? "null" : interface_object.getQualifiedName(),
																							(null == property) ? "null" : property,
																							(null == expectedValue) ? "null" : expectedValue.toString());
		}
	}

	protected void trace(
								final boolean ret) {
		
		if (fTrace) {
			System.out.printf("%s\n", (ret ? "true" : "false"));
		}		
	}
}
