/*
 * Publishes Eclipse command-enablement variables for the test data matrix, each one true or false
 * depending on what is focused and selected. Each TestdataSource constant pairs a variable name
 * with rules for three contexts: a matrix cell, a tree row or a column header. updateSources reads
 * the viewer's active element, the selected object and the test data provider, and works out a
 * blanket disable. It then evaluates every source, stores the result in currentState and fires it
 * to the workbench. Recomputation runs on selection changes in the test data view and on LOCK
 * event batches for the view's test object; initialize registers the listeners and dispose removes
 * them.
 */
package com.obbebex.tessy.tde.commands;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventFilterBuilder;
import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.cte.api.CteTestdataProvider;
import com.obbebex.tessy.cte.api.CteTreeNodeTestdataProvider;
import com.obbebex.tessy.cte.api.CteValue;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFPointer;
import com.obbebex.tessy.idb.api.types.IFRecursivePointer;
import com.obbebex.tessy.idb.api.types.IFVoid;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBEvaluationMode;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBTestData;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.view.testdata.MatrixViewer;
import com.obbebex.tessy.tde.view.testdata.MatrixViewerHelper;
import com.obbebex.tessy.tde.view.testdata.TestdataView;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeParent;
import com.obbebex.ui.commons.EventHandler;
import com.obbebex.ui.commons.UI;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IServiceLocator;

/**
 * One instance is at once the source provider and the window, part and selection listener, so the
 * events it receives feed straight into the variable values it reports.
 */
@SuppressWarnings("restriction")
public class TestdataViewCommandSourceProvider extends AbstractSourceProvider implements ISelectionChangedListener,
														IPartListener, IWindowListener {
	/**
	 * Each constant overrides only the contexts where its command may be enabled; the base methods
	 * all return false, so any context left un-overridden keeps the command disabled. Returning
	 * true from enableReadOnly lets a source still be evaluated for read-only test objects.
	 */
	private enum TestdataSource {
		/**
		 * Enabled only for a leaf expected scalar cell of a test step that is active in the matrix
		 * viewer. An array element is first replaced by its element type, so a cell of an int
		 * array is judged like a plain int.
		 */
		ASSIGN_EVALUATION_MODE_TO_ALL_TESTSTEPS	("tde.enableAssignEvaluationModeToAllTestSteps") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (!(provider instanceof TDBTestStep)) {
					return false;
				}
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}
				if (!(tdbObject instanceof TDBScalar)) {
					return false;
				}
				if (DataType.Expected != tdbObject.getDataType()) {
					return false;
				}
				if (hasChildren(tdbObject)) {
					return false;
				}
				return MatrixViewerHelper.isActive(provider, tdbObject);
			}
		},
		/**
		 * A node with children is enabled without the activity check; only a leaf must be active
		 * in the matrix viewer.
		 */
		ASSIGN_VALUE_TO_ALL_TIMESTEPS			("tde.enableAssignValueToAllTimeSteps") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (!(provider instanceof TDBTestStep)) {
					return false;
				}
				// a value is required!!!
				if (!hasInterfaceObject(tdbObject)) {
					return false;
				}

				if (hasChildren(tdbObject)) {
					return true;
				}

				return MatrixViewerHelper.isActive(provider, tdbObject);
			}
			// Missing test data or a null values map counts as enabled. Otherwise one inactive
			// interface object disables the header; with three values and one inactive, the result
			// is false.
			@Override public boolean enableHeader(TDBTestdataProvider provider) {
				if (!(provider instanceof TDBTestStep)) {
					return false;
				}
				TDBTestStep testStep = (TDBTestStep)provider;
				TDBTestData testData = testStep.getTestData();
				if (testData == null) {
					return true;
				}
				Map<TDBInterfaceObject, TDBValue> values = testData.getValues();
				if (values == null) {
					return true;
				}
				// every value must be active
				for (TDBInterfaceObject ifo : values.keySet()) {
					if (!MatrixViewerHelper.isActive(provider, ifo)) {
						return false;
					}
				}
				return true;
			}
		},
		/**
		 * Same cell rule as assigning to all time steps, but no header or tree variant, so those
		 * contexts stay disabled.
		 */
		ASSIGN_VALUE_TO_ALL_TESTSTEPS			("tde.enableAssignValueToAllTestSteps") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (!(provider instanceof TDBTestStep)) {
					return false;
				}
				// a value is required!!!
				if (!hasInterfaceObject(tdbObject)) {
					return false;
				}

				if (hasChildren(tdbObject)) {
					return true;
				}

				return MatrixViewerHelper.isActive(provider, tdbObject);
			}
		},
		/**
		 * Copy stays available for read-only test objects. The header is enabled when the viewer's
		 * root object contains an interface object anywhere below it.
		 */
		COPY					("tde.enableCopy") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				// a value is required!!!
				if (!hasInterfaceObject(tdbObject)) {
					return false;
				}

				if (hasChildren(tdbObject)) {
					return true;
				}

				return MatrixViewerHelper.isActive(provider, tdbObject);
			}
			@Override public boolean enableHeader(TDBTestdataProvider provider) {
				return hasInterfaceObject(getRoot());
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				// a value is required!!!
				return hasInterfaceObject(tdbObject);
			}
			@Override public boolean enableReadOnly() {
				return true;
			}
		},
		/**
		 * Copying actual to expected needs an expected-data cell of an executed test step that is
		 * neither master nor generated, because checkMaster is passed as true.
		 */
		COPY_ACTUAL_TO_EXPECTED	("tde.enableCopyActualToExpected") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				// we need an actual value!!!
				if (!(provider instanceof TDBTestStep)) {
					return false;
				}
				if (DataType.Expected != tdbObject.getDataType()) {
					return false;
				}
				if (!((TDBTestStep) provider).getTestStep().getTestDataState().contains(TestDataState.EXECUTED)) {
					return false;

				}
				if (!hasInterfaceObject(tdbObject)) {
					return false;
				}

				// ignore master and generated steps
				if (isGeneratedTestStep(provider, true)) {
					return false;
				}

				// For an array, the decision is taken by its elements: enableCell runs again on
				// each element's type, and the first enabled element enables the array. An array
				// whose children list is null falls through to the generic checks below.
				if (tdbObject instanceof TDBArray) {
					List<TDBObject> children = tdbObject.getChildren();
					if (children != null) {
						for (TDBObject child : children) {
							if (enableCell(provider, ((TDBArrayElement) child).getArrayType())) {
								return true;
							}
						}
						return false;
					}
				}

				TDBObject parent = tdbObject.getParent();
				// For array element members, the actual value must be present and not "-". Here
				// "-" is treated the same as having no value.
				if ((parent instanceof TDBArrayElement)) {
					// check actual value
					TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject)tdbObject;
					// getActualValue is only called when a value object exists, so a missing value
					// and "-" both end in false.
					TDBValue tdbValue = provider.getValue(tdbInterfaceObject);
					String value = tdbValue == null ? null : tdbValue.getActualValue(tdbInterfaceObject, null);
					if ((value == null) || (value.equals("-"))) {
						return false;
					}
				}

				// A node with children is enabled here without further checks, so the activity,
				// edit and evaluation mode tests below apply only to leaves.
				if (hasChildren(tdbObject)) {
					return true;
				}

				if (!MatrixViewerHelper.isActive(provider, tdbObject)) {
					return false;
				}
				if (!canEdit(provider, tdbObject)) {
					return false;
				}
				TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject)tdbObject;
				TDBValue tdbValue = provider.getValue(tdbInterfaceObject);
				if (tdbValue == null) {
					return false;
				}

				// Only the Equal and Ignore evaluation modes allow copying. A leaf whose value has
				// any other mode stays disabled even when it is active and editable.
				TDBEvaluationMode evaluationMode = tdbValue.getEvaluationMode();
				if (!EnumSet.of(TDBEvaluationMode.Equal, TDBEvaluationMode.Ignore).contains(evaluationMode)) {
					return false;
				}
				return true;
			}

			@Override public boolean enableHeader(TDBTestdataProvider provider) {
				// we need an actual value!!!
				if (!(provider instanceof TDBTestStep)) {
					return false;
				}
				if (!((TDBTestStep)provider).getTestStep().getTestDataState().contains(TestDataState.EXECUTED)) {
					return false;
				}
				// ignore master and generated steps
				if (isGeneratedTestStep(provider, true)) {
					return false;
				}

				return hasInterfaceObject(getRoot());
			}

			// In the tree, the rule also requires expected data and an executed test object. Rows
			// shown through a CteTestdataProvider are refused.
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				if (DataType.Expected != tdbObject.getDataType()) {
					return false;
				}
				if (!tdbTestObject.getTestObject().getTestDataState().contains(TestDataState.EXECUTED)) {
					return false;

				}
				// disabled for CteTestdataProvider
				if (MatrixViewerHelper.getViewer().getTestdataProvider() instanceof CteTestdataProvider) {
					return false;
				}
				return hasInterfaceObject(tdbObject);
			}
		},
		/**
		 * Enabled for any interface-object row, even in read-only mode.
		 */
		COPY_NAME				("tde.enableCopyName") {
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				return (tdbObject instanceof TDBInterfaceObject);
			}
			@Override public boolean enableReadOnly() {
				return true;
			}
		},
		/**
		 * Enabled on an editable pointer cell (or array of pointers) whose target is not void and
		 * for which getPassing().isIN_Or_OUT() holds. A recursive pointer is judged by its
		 * recursion target instead of its direct target.
		 */
		CREATE_DYNAMIC_OBJECT	("tde.enableCreateDynamicObject") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}

				if (!(tdbObject instanceof TDBPointer)) {
					return false;
				}

				if (!canEdit(provider, (TDBPointer)tdbObject)) {
					return false;
				}

				IFObject ifObject = ((TDBPointer)tdbObject).getInterfaceObject();
				Object recursionTarget = ifObject instanceof IFRecursivePointer ?
						((IFRecursivePointer)ifObject).getRecursionTarget() :
							((IFPointer)ifObject).getTarget();
					if (recursionTarget instanceof IFVoid) {
						return false;
					}
					return ((IFObject) recursionTarget).getPassing().isIN_Or_OUT();
			}
		},
		/**
		 * Nodes with children can always be deleted from a cell. A leaf needs canEdit, and a
		 * CteValue that is inherited and not overwritten is refused first.
		 */
		DELETE					("tde.enableDelete") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				// A value is required!
				if (!hasInterfaceObject(tdbObject)) {
					return false;
				}

				if (hasChildren(tdbObject)) {
					return true;
				}

				// hasValue is checked before getValue, so getValue is only asked for objects that
				// have an entry.
				if ((tdbObject instanceof TDBInterfaceObject) && provider.hasValue(tdbObject)) {
					TDBValue value = provider.getValue((TDBInterfaceObject) tdbObject);
					if (value instanceof CteValue) {
						if (((CteValue)value).isInherited() && !((CteValue)value).isOverwritten()) {
							// value is derived and does not overwrite anything, it cannot be just deleted
							return false;
						}
					}
				}
				return canEdit(provider, tdbObject);
			}
			// The header needs an interface object under the root and refuses generated steps;
			// master steps pass, since checkMaster is false here.
			@Override public boolean enableHeader(TDBTestdataProvider provider) {
				if (!hasInterfaceObject(getRoot())) {
					return false;
				}
				if (isGeneratedTestStep(provider, false)) {
					return false;
				}
				return true;
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				// A value is required!
				return hasInterfaceObject(tdbObject);
			}
		},
		/**
		 * Available only from the tree, and only on rows for dynamically created objects.
		 */
		DELETE_DYNAMIC_OBJECT	("tde.enableDeleteDynamicObject") {
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				if (!(tdbObject instanceof TDBInterfaceObject)) {
					return false;
				}
				return ((TDBInterfaceObject)tdbObject).isDynamicObject();
			}
		},
		/**
		 * Expand all is enabled in a cell or row with at least one child, and also in read-only
		 * mode.
		 */
		EXPAND_ALL				("tde.enableExpandAll") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				return hasChildren(tdbObject);
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				return hasChildren(tdbObject);
			}
			@Override public boolean enableReadOnly() {
				return true;
			}
		},
		/**
		 * Only the one-byte types CHAR, UINT8 and INT8 accept a character, and the cell must be
		 * editable.
		 */
		ENTER_CHARACTER			("tde.enableEnterCharacter") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (!(tdbObject instanceof TDBInterfaceObject)) {
					return false;
				}

				TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject)tdbObject;
				IFType type = tdbInterfaceObject.getInterfaceObject().getType();
				if (!EnumSet.of(IFType.CHAR, IFType.UINT8, IFType.INT8).contains(type)) {
					return false;
				}

				return canEdit(provider, tdbObject);
			}
		},
		/**
		 * A cell needs canEdit plus the string-array test; a tree row only needs the string-array
		 * test.
		 */
		ENTER_STRING			("tde.enableEnterString") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (!canEdit(provider, tdbObject)) {
					return false;
				}
				return isArray(tdbObject);
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				return isArray(tdbObject);
			}

			// Finds the IFArray either from the array node itself or, for an object inside an
			// array, from its enclosing array object. Examples: char buf[16] passes; char c[1]
			// fails the size check; int a[8] fails the type check; char m[4][4] fails the
			// dimension check.
			private boolean isArray(TDBObject tdbObject) {
				if (!(tdbObject instanceof TDBInterfaceObject)) {
					return false;
				}

				TDBInterfaceObject tdbInterfaceObject = (TDBInterfaceObject) tdbObject;

				IFArray ifArray = null;
				if (tdbInterfaceObject instanceof TDBArray) {
					ifArray = (IFArray) tdbInterfaceObject.getInterfaceObject();
				}
				else if (tdbInterfaceObject.isArrayObject()) {
					ifArray = (IFArray) tdbInterfaceObject.getArrayObject().getInterfaceObject();
				}
				if (ifArray == null) {
					return false;
				}

				// just one dimension
				if (ifArray.getDimensions().size() != 1) {
					return false;
				}

				// array must be at least 2 elements long
				if (ifArray.getDimensions().get(0).getSize() < 2) {
					return false;
				}

				// just character arrays
				IFType type = ifArray.getArrayType().getType();
				if (!EnumSet.of(IFType.CHAR, IFType.UINT8, IFType.INT8).contains(type)) {
					return false;
				}

				return true;
			}
		},
		/**
		 * Like initialize and paste, a node with children is enabled as soon as it contains an
		 * interface object; a leaf needs canEdit.
		 */
		IGNORE_VALUE			("tde.enableIgnoreValue") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				// A value is required!
				if (!hasInterfaceObject(tdbObject)) {
					return false;
				}

				if (hasChildren(tdbObject)) {
					return true;
				}
				return canEdit(provider, tdbObject);
			}
			@Override public boolean enableHeader(TDBTestdataProvider provider) {
				if (!hasInterfaceObject(getRoot())) {
					return false;
				}
				if (isGeneratedTestStep(provider, false)) {
					return false;
				}
				return true;
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				// A value is required!
				return hasInterfaceObject(tdbObject);
			}
		},
		/**
		 * The header refuses generated test steps but accepts master steps.
		 */
		INITIALIZE_TESTDATA		("tde.enableInitializeTestData") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				// a value is required!!!
				if (!hasInterfaceObject(tdbObject)) {
					return false;
				}

				if (hasChildren(tdbObject)) {
					return true;
				}

				return canEdit(provider, tdbObject);
			}
			@Override public boolean enableHeader(TDBTestdataProvider provider) {
				if (!hasInterfaceObject(getRoot())) {
					return false;
				}
				if (isGeneratedTestStep(provider, false)) {
					return false;
				}
				return true;
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				// a value is required!!!
				return hasInterfaceObject(tdbObject);
			}
		},
		/**
		 * Every paste context checks the clipboard first, so nothing else is evaluated when the
		 * clipboard holds no text.
		 */
		PASTE					("tde.enablePaste") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (!isClipboardContentAvailable()) {
					return false;
				}
				// a value is required!!!
				if (!hasInterfaceObject(tdbObject)) {
					return false;
				}

				if (hasChildren(tdbObject)) {
					return true;
				}
				return canEdit(provider, tdbObject);
			}
			@Override public boolean enableHeader(TDBTestdataProvider provider) {
				if (!isClipboardContentAvailable()) {
					return false;
				}
				if (isGeneratedTestStep(provider, false)) {
					return false;
				}
				return hasInterfaceObject(getRoot());
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				if (!isClipboardContentAvailable()) {
					return false;
				}
				// a value is required!!!
				return hasInterfaceObject(tdbObject);
			}

			// A fresh Clipboard is opened on every call and disposed in finally, so the native
			// handle is released even if getContents throws. Content in any other format gives
			// null, which is not a String, so the result is false.
			private boolean isClipboardContentAvailable() {
				Clipboard clipboard = new Clipboard(PlatformUI.getWorkbench().getDisplay());
				try {
					TextTransfer plainTextTransfer = TextTransfer.getInstance();
					Object text = clipboard.getContents(plainTextTransfer);
					return (text instanceof String);
				}
				finally {
					clipboard.dispose();
				}
			}
		},
		/**
		 * Restoring values is limited to test objects of unit-test modules that have an active
		 * test run. The cell and header contexts also require a test step provider.
		 */
		RESTORE_VALUE			("tde.enableRestoreValue") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (!isUnitTest(provider.getTDBTestObject())) {
					return false;
				}
				if (!hasActiveTestRun(provider.getTDBTestObject())) {
					return false;
				}
				if (!(provider instanceof TDBTestStep)) {
					return false;
				}
				if (!hasInterfaceObject(tdbObject)) {
					return false;
				}

				if (hasChildren(tdbObject)) {
					return true;
				}
				// As with delete, an inherited CteValue that overwrites nothing is refused before
				// the edit check.
				if ((tdbObject instanceof TDBInterfaceObject) && provider.hasValue(tdbObject)) {
					TDBValue value = provider.getValue((TDBInterfaceObject) tdbObject);
					if (value instanceof CteValue) {
						if (((CteValue)value).isInherited() && !((CteValue)value).isOverwritten()) {
							// value is derived and does not overwrite anything
							return false;
						}
					}
				}
				return canEdit(provider, tdbObject);
			}
			@Override public boolean enableHeader(TDBTestdataProvider provider) {
				if (!isUnitTest(provider.getTDBTestObject())) {
					return false;
				}
				if (!hasActiveTestRun(provider.getTDBTestObject())) {
					return false;
				}
				if (!(provider instanceof TDBTestStep)) {
					return false;
				}
				if (!hasInterfaceObject(getRoot())) {
					return false;
				}
				if (isGeneratedTestStep(provider, false)) {
					return false;
				}
				return true;
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				if (!isUnitTest(tdbTestObject)) {
					return false;
				}
				if (!hasActiveTestRun(tdbTestObject)) {
					return false;
				}
				// disabled for CteTestdataProvider
				if (MatrixViewerHelper.getViewer().getTestdataProvider() instanceof CteTestdataProvider) {
					return false;
				}
				return hasInterfaceObject(tdbObject);
			}

			private boolean isUnitTest(TDBTestobject tdbTestobject) {
				if (tdbTestobject.getTestObject().getModule().getTestType() == TestType.UNIT) {
					return true;
				}
				return false;
			}

			private boolean hasActiveTestRun(TDBTestobject tdbTestobject) {
				if (tdbTestobject.getTestObject().getActiveTestRun() != null) {
					return true;
				}
				return false;
			}
		},
		/**
		 * The whole rule is off unless the boolean preference tdb.enableValueChecking is set.
		 * Parents are enabled when they contain an interface object. Leaves must be integer-typed
		 * interface objects that are not members of an array element.
		 */
		SET_DATA_FORMAT			("tde.enableSetDataFormat") {
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				if (!Services.require(PreferenceService.class).getBoolean("tdb.enableValueChecking")) {
					return false;
				}

				if (hasChildren(tdbObject)) {
					return hasInterfaceObject(tdbObject);
				}
				if (!(tdbObject instanceof TDBInterfaceObject)) {
					return false;
				}
				if ((tdbObject.getParent() instanceof TDBArrayElement)) {
					return false;
				}
				IFType type = ((TDBInterfaceObject) tdbObject).getInterfaceObject().getType();
				// BOOLEAN is refused explicitly before the integer test.
				if (type == IFType.BOOLEAN) {
					return false;
				}
				if (!type.isInteger()) {
					return false;
				}

				return true;
			}
		},
		/**
		 * A cell needs an editable pointer, while a tree row accepts any pointer without checking
		 * editability.
		 */
		SET_NULL_POINTER		("tde.enableSetNullPointer") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}
				if (tdbObject instanceof TDBPointer) {
					return canEdit(provider, (TDBPointer)tdbObject);
				}
				return false;
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}
				if (tdbObject instanceof TDBPointer) {
					return true;
				}
				return false;
			}
		},
		/**
		 * Only the cell context is overridden, so this command is disabled for rows and headers.
		 */
		SET_POINTER_TARGET		("tde.enableSetPointerTarget") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}
				if (tdbObject instanceof TDBPointer) {
					return canEdit(provider, (TDBPointer)tdbObject);
				}
				return false;
			}
		},
		/**
		 * With header and tree left at their defaults, this source is false in every context.
		 */
		SHOW_POINTER_TARGET		("tde.enableShowPointerTarget") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				// always disabled
				return false;
			}
		},
		/**
		 * The show all, defined and plain array element sources share the same rule: enabled for
		 * an array, or an element of one, in cell or row context, and in read-only mode too.
		 */
		SHOW_ALL_ARRAY_ELEMENTS	("tde.enableShowAllArrayElements") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}
				return (tdbObject instanceof TDBArray);
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}
				return (tdbObject instanceof TDBArray);
			}
			@Override public boolean enableReadOnly() {
				return true;
			}
		},
		SHOW_DEFINED_ARRAY_ELEMENTS	("tde.enableShowDefinedArrayElements") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}
				return (tdbObject instanceof TDBArray);
			}

			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}
				return (tdbObject instanceof TDBArray);
			}
			@Override public boolean enableReadOnly() {
				return true;
			}
		},
		SHOW_ARRAY_ELEMENTS		("tde.enableShowArrayElements") {
			@Override public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}
				return (tdbObject instanceof TDBArray);
			}
			@Override public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
				if (tdbObject instanceof TDBArrayElement) {
					tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
				}
				return (tdbObject instanceof TDBArray);
			}
			@Override public boolean enableReadOnly() {
				return true;
			}
		};

		/**
		 * The variable name under which Eclipse sees this source; getProvidedSourceNames and
		 * fireSourceChanged both use it.
		 */
		private final String name;
		private TestdataSource(String name) {
			this.name = name;
		}

		public final String getName() {
			return name;
		}

		/**
		 * The defaults disable a source in every context; constants override only what they
		 * support.
		 */
		public boolean enableCell(TDBTestdataProvider provider, TDBObject tdbObject) {
			return false;
		}
		public boolean enableHeader(TDBTestdataProvider provider) {
			return false;
		}
		public boolean enableTree(TDBTestobject tdbTestObject, TDBObject tdbObject) {
			return false;
		}
		public boolean enableReadOnly() {
			return false;
		}

		/**
		 * Rejects a null provider, non-interface objects, generated steps and objects without a
		 * value entry. A value entry whose object is null is editable. When the lowest flag bit is
		 * set, only a CteTestdataProvider may edit: flags 3 gives false for other providers, while
		 * flags 2 gives true.
		 */
		protected final boolean canEdit(TDBTestdataProvider provider, TDBObject tdbObject) {
			if (provider == null) {
				return false;
			}
			if (!(tdbObject instanceof TDBInterfaceObject)) {
				return false;
			}

			if (isGeneratedTestStep(provider, false)) {
				return false;
			}

			if (!provider.hasValue(tdbObject)) {
				return false;
			}
			TDBValue tdbValue = provider.getValue((TDBInterfaceObject)tdbObject);
			if (tdbValue == null) {
				// empty value can always be edited
				return true;
			}
			int flags = tdbValue.getFlags();
			if ((flags & 1) != 0) {
				if (!(provider instanceof CteTestdataProvider)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Providers that are not test steps never count as generated. With checkMaster true,
		 * MASTER steps are treated like GENERATED ones.
		 */
		protected final boolean isGeneratedTestStep(TDBTestdataProvider provider, boolean checkMaster) {
			if (provider instanceof TDBTestStep) {
				Set<TestItemType> type = ((TDBTestStep)provider).getTestStep().getTestItemType();
				if (checkMaster && type.contains(TestItemType.MASTER)) {
					return true;
				}
				return type.contains(TestItemType.GENERATED);
			}
			return false;
		}

		/**
		 * An array element is judged by its element type, and an empty children list counts the
		 * same as null.
		 */
		protected final boolean hasChildren(TDBObject tdbObject) {
			if (tdbObject == null) {
				return false;
			}
			if (tdbObject instanceof TDBArrayElement) {
				tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
			}
			List<TDBObject> children = tdbObject.getChildren();
			if ((children == null) || children.isEmpty()) {
				return false;
			}
			return true;
		}

		/**
		 * A depth-first search that stops at the first interface object. A node is true when it is
		 * an interface object itself, or when any descendant is. A chain of grouping nodes with
		 * null or empty children yields false.
		 */
		protected final boolean hasInterfaceObject(TDBObject tdbObject) {
			if (tdbObject == null) {
				return false;
			}
			if (tdbObject instanceof TDBInterfaceObject) {
				return true;
			}
			if (tdbObject instanceof TDBArrayElement) {
				tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
			}
			List<TDBObject> children = tdbObject.getChildren();
			if ((children == null)) {
				return false;
			}
			for (TDBObject child : children) {
				if (hasInterfaceObject(child)) {
					return true;
				}
			}
			return false;
		}

		protected final TDBObject getRoot() {
			// The viewer input must be a TreeParent. Any other input gives null, and
			// hasInterfaceObject(null) is false, so the header rules that use getRoot then
			// disable.
			Object object = MatrixViewerHelper.getViewer().getViewer().getInput();
			if (object instanceof TreeParent) {
				return ((TreeParent)object).getObject();
			}
			return null;
		}
	};

    /**
     * Tracing is turned on with -Dcom.obbebex.tessy.tde.commands.trace=true and writes to stdout.
     */
    private static final boolean ENABLE_TRACE = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.tde.commands.trace",
    		"false"));
	/**
	 * The last value fired for each variable name. It stays empty until the first update, so
	 * getCurrentState returns an empty map before any selection or lock event.
	 */
	private final Map<String, Boolean> currentState = new HashMap<>();
	private final EventService eventService = Services.require(EventService.class);
	/**
	 * Receives LOCK batches for TestObject and triggers an update when they concern the viewed
	 * test object.
	 */
	private final EventHandler lockListener = new LockEventListener();
	/**
	 * Ensures the selection listener is added to the test data viewer only once. It is set by
	 * windowOpened and partOpened and cleared by partClosed.
	 */
	private boolean isListenerRegistered = false;

	/**
	 * The part listener is added to workbench windows through TestDataViewHelper. The lock
	 * listener is filtered to LOCK events on TestObject instances, so other events never reach it.
	 */
	@Override public void initialize(IServiceLocator locator) {
		trace("Initialize");
		super.initialize(locator);
		UI.addWindowListener(this);
		TestDataViewHelper.onWorkbenchWindow(window -> window.getPartService().addPartListener(this));

		EventFilter filter = new EventFilterBuilder().
							types(TessyEvent.LOCK).
							classes(TestObject.class).
							build();
		eventService.addBatchListener(lockListener, filter);
	}

	/**
	 * Undoes the listener registrations made in initialize.
	 */
	@Override public void dispose() {
		trace("Dispose");
		UI.removeWindowListener(this);
		UI.removePartListener(this);
		eventService.removeBatchListener(lockListener);
	}


	@Override public Map<String, Object> getCurrentState() {
		// Returns a copy, so callers cannot alter the cached state.
		return new HashMap<String, Object>(currentState);
	}

	@Override public String[] getProvidedSourceNames() {
		// Names come out in enum declaration order, so every constant is declared to the
		// workbench.
		List<String> names = new ArrayList<>();
		for (TestdataSource source : TestdataSource.values()) {
			names.add(source.getName());
		}
		return names.toArray(new String[names.size()]);
	}

	@Override public void selectionChanged(SelectionChangedEvent event) {
		updateSources();
	}

	/**
	 * Each call recomputes and fires all variables, whether or not their values changed.
	 */
	private void updateSources() {
		trace("Update Sources");

		// With no viewer, the previous values stay in effect.
		MatrixViewer testdataViewer = TestDataViewHelper.getTestdataViewer();
		if (testdataViewer == null) {
			return;
		}
		Object activeElement = testdataViewer.getActiveElement();
		// At most one of these three flags is true, and each one picks the context rule used in
		// the loop below.
		boolean isCell = (activeElement instanceof ViewerCell);
		boolean isRow = (activeElement instanceof TreeObject);
		boolean isHeader = (activeElement instanceof TreeColumn);

		TDBObject tdbObject = TestDataViewHelper.getSelectedObject();
		// Array elements are unwrapped once here, so every enableCell and enableTree call receives
		// the element's type.
		if (tdbObject instanceof TDBArrayElement) {
			tdbObject = ((TDBArrayElement)tdbObject).getArrayType();
		}

		// The provider may be a TDBTestdataProvider or a bare TDBTestobject. A bare test object
		// still gives a tree context, but cell and header rules need a TDBTestdataProvider and so
		// stay disabled.
		Object testdataProvider = TestDataViewHelper.getTestdataProvider();
		TDBTestdataProvider tdbTestdataProvider;
		if (testdataProvider instanceof TDBTestdataProvider) {
			tdbTestdataProvider = (TDBTestdataProvider)testdataProvider;
		}
		else {
			tdbTestdataProvider = null;
		}
		TDBTestobject tdbTestobject;
		if (testdataProvider instanceof TDBTestdataProvider) {
			tdbTestobject = ((TDBTestdataProvider)testdataProvider).getTDBTestObject();
		}
		else if (testdataProvider instanceof TDBTestobject) {
			tdbTestobject = (TDBTestobject)testdataProvider;
		}
		else {
			tdbTestobject = null;
		}

		// read only mode
		TestObject testObject = tdbTestobject == null ? null : tdbTestobject.getTestObject();

		// The blanket disable must be worked out first. The loop calls testObject.isReadOnly()
		// only after disable is false, which guarantees testObject is not null there.
		boolean disable;
		if (testdataProvider == null) {
			disable = true;
		}
		else if (testObject == null) {
			disable = true;
		}
		else if (!(testdataProvider instanceof CteTreeNodeTestdataProvider) &&testObject.getTestCaseList().isEmpty()) {
			// there are no test cases
			disable = true;
		}
		else {
			// an active filter disables all sources
			disable = !MatrixViewerHelper.getViewer().getFilteredTree().getFilterControl().getText().isEmpty();
		}

		// Checks run in a fixed order: blanket disable, then read-only mode, then the context. A
		// cell takes precedence over a row, and a row over a header; any other active element
		// disables the source.
		for (TestdataSource source : TestdataSource.values()) {
			boolean enable;
			if (disable) {
				enable = false;
			}
			else if (testObject.isReadOnly() && !source.enableReadOnly()) {
				// read only mode is respected except explicitly enabled by source.
				enable = false;
			}
			else if (isCell) {
				enable = ((tdbTestdataProvider != null) && (tdbObject != null) && source.enableCell(tdbTestdataProvider, tdbObject));
			}
			else if (isRow) {
				enable = ((tdbObject != null) && source.enableTree(tdbTestobject, tdbObject));
			}
			else if (isHeader) {
				enable = ((tdbTestdataProvider != null) && source.enableHeader(tdbTestdataProvider));
			}
			else {
				enable = false;
			}
			fireSourceChanged(source.getName(), enable);
		}
	}

	private void fireSourceChanged(String name, boolean value) {
		trace(name + " = " + value);
		// The cached value is updated before the event fires, so listeners that call
		// getCurrentState see the new value.
		currentState.put(name, value);
		// ISources.ACTIVE_PART_ID is passed as the source priority together with the variable name
		// and its new value.
		super.fireSourceChanged(ISources.ACTIVE_PART_ID, name, value);
	}

	/**
	 * The view is found by its ID when a window opens. If it is not open yet, partOpened attaches
	 * the listener later.
	 */
	@Override public void windowOpened(IWorkbenchWindow window) {
		if (isListenerRegistered) {
			return;
		}
		TestdataView view = UI.findView("com.obbebex.tessy.perspective.tde.TestdataView",
											TestdataView.class);
		if (view != null) {
			view.getViewer().addSelectionChangedListener(this);
			isListenerRegistered = true;
		}
	}

	@Override public void partOpened(IWorkbenchPart part) {
		// Skipped once registered, so repeated opens do not add the listener twice.
		if (isListenerRegistered) {
			return;
		}
		if (part instanceof TestdataView) {
			((TestdataView)part).getViewer().addSelectionChangedListener(this);
			isListenerRegistered = true;
		}
	}

	@Override public void partClosed(IWorkbenchPart part) {
		// Only the test data view part detaches the listener and resets the flag, so the next
		// window or part open can attach it again.
		if (!isListenerRegistered) {
			return;
		}
		if (part instanceof TestdataView) {
			((TestdataView)part).getViewer().removeSelectionChangedListener(this);
			isListenerRegistered = false;
		}
	}

	/**
	 * The remaining window and part callbacks are left empty; only opening and closing matter
	 * here.
	 */
	@Override public void windowActivated(IWorkbenchWindow window) {}
	@Override public void windowClosed(IWorkbenchWindow window) {}
	@Override public void windowDeactivated(IWorkbenchWindow window) {}
	@Override public void partActivated(IWorkbenchPart part) {}
	@Override public void partBroughtToTop(IWorkbenchPart part) {}
	@Override public void partDeactivated(IWorkbenchPart part) {}

    private class LockEventListener extends EventHandler {
    	/**
    	 * Runs in the UI thread. It updates only when the batch holds a LOCK event for the test
    	 * object currently shown in the view, and does nothing when the view is not open.
    	 */
    	@Override protected void handleInUIThread(EventBatch batch) {
    	    TestdataView view = TestDataViewHelper.getTestdataView();
    		if (view == null) {
    			return;
    		}
    		TDBTestobject tdbTestObject = view.getTestobject();
    		TestObject testObject = tdbTestObject == null ? null : tdbTestObject.getTestObject();
    		if (batch.hasEvents(testObject, TessyEvent.LOCK)) {
    			updateSources();
    		}
		}
    }

    private void trace(String text) {
    	// ENABLE_TRACE is read once at class load, so the system property must be set before
    	// startup.
    	if (ENABLE_TRACE) {
    		System.out.println(getClass().getSimpleName() + ": " + text);
    	}
    }
}
