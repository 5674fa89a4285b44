package com.obbebex.tessy.tde.view.testdata;

import com.obbebex.tessy.cte.api.CteValue;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.tdb.api.TDBArray;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBEnum;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBObject;
import com.obbebex.tessy.tdb.api.TDBPointer;
import com.obbebex.tessy.tdb.api.TDBScalar;
import com.obbebex.tessy.tdb.api.TDBStruct;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;
import com.obbebex.tessy.tdb.database.DataType;
import com.obbebex.tessy.tde.Activator;
import com.obbebex.tessy.tde.view.testdata.model.TreeObject;
import com.obbebex.tessy.tde.view.testdata.model.TreeParent;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.view.ITEFilteredTreeCellLabelProvider;
import com.obbebex.ui.icons.common.Decorator;
import com.obbebex.ui.icons.common.Icon;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * The label provider of the test data editor table.
 */
public class MatrixViewLabelProvider extends ITEFilteredTreeCellLabelProvider {

	/** The testdata provider for which to show the data */
	private final TDBTestdataProvider fTestDataProvider;
	/** The evaluation icons flag */
	private static boolean fUseEvaluationIcons = false;
	/** Show state variables preference */
	private static final boolean fShowIds = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.show_states_colum", "false"));
	/** The colors that are used for coloring the cells */
	private static Color BG_RED = ColorDescriptor.RED.getColor();
	private static Color FG_RED = ColorDescriptor.DARK_RED.getColor();
	private static Color BG_YELLOW = ColorDescriptor.YELLOW.getColor();
	private static Color BG_GREEN = ColorDescriptor.MINT_GREEN.getColor();
	private static Color LIGHT_GRAY = ColorDescriptor.LIGHT_GRAY.getColor();
	private static Color BG_BLUE = ColorDescriptor.BLUE.getColor();

	/** The monospace font used in the cell */
	static Font MONOSPACE;
	/** The monospace bold font used in the cell */
	static Font MONOSPACE_BOLD;
	static {
		// The monospace fonts take the height of the default JFace font so that rows line up with
		// the tree column.
		int height = JFaceResources.getDefaultFont().getFontData()[0].getHeight();
		// Display.getCurrent() requires the class to be loaded on the UI thread; it returns null
		// on other threads.
		MONOSPACE = new Font (Display.getCurrent (), "Lucida Console", height, SWT.NORMAL);
		MONOSPACE_BOLD = new Font (Display.getCurrent (), "Lucida Console", height, SWT.BOLD);
	}

	/**
	 * Construct without testdata provider; for the tree elements [inputs, outputs, globals, parameter, dynamics]
	 */
	MatrixViewLabelProvider() {
		// A null provider selects the name column; every method switches behavior on this null
		// check.
		this(null);
	}
	/** 
	 * Constructs a new MatrixViewLabelProvider.
	 * 
	 * @param testdataProvider The associated testdata provider. If testDataProvider is null then the label provider is for the
	 * tree element of the viewer; otherwise the label provider is for the matrix viewer. 
	 */
	MatrixViewLabelProvider(TDBTestdataProvider testdataProvider) {
		fTestDataProvider = testdataProvider;
	}

	/** 
	 * Returns the associated testdata provider of the label provider.
	 * 
	 * @return The associated testdata provider (may be null!)
	 */
	TDBTestdataProvider getTestDataProvider() { 
		return fTestDataProvider; 
	}
	/**
	 * {@inheritDoc}
	 */
	public String getToolTipText(Object element) {
		// Tooltips are provided only when the column belongs to a test step.
		return fTestDataProvider instanceof TDBTestStep ? MatrixViewerHelper.getTooltipText(fTestDataProvider, element) : null;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update (ViewerCell cell) {
		super.update (cell);

		Object element = cell.getElement ();
		Color foreground = null;
		Color background = null;
		Font font = null;
		String text = null;
		Image image = null;
		TDBInterfaceObject object = MatrixViewerHelper.getInterfaceObject(element);
		boolean highlight_undefined = Activator.getDefault().getPreferenceStore().getBoolean("Preferences.TDE.HighlightUndefinedValues");
		boolean highlight_modified = MatrixViewerHelper.isHistoryEnabled();

		if (fTestDataProvider != null) {
			if (object != null) {
				// The cell is an object cell; the background color depends on the testdata editors state;
				// for objects that are not editable the color is set to gray:
				if (!MatrixViewerHelper.canEdit(fTestDataProvider, element)) background = LIGHT_GRAY;
				// Get the result of the object (if test step is executed)
				Boolean result = getResult(element);
				// If the value is not active then the cell is colored
				if (!MatrixViewerHelper.isActive(fTestDataProvider, element)) {
					// The system gray of inactive cells is distinct from LIGHT_GRAY, which marks
					// cells that cannot be edited.
					background = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
				} else {
					// Get the text representation of the cell
					text = MatrixViewerHelper.getText(fTestDataProvider, element, result != null);
				}
				// If object is active and the result is known then the color of the cell can be specified
				if (text != null && DataType.Expected == object.getDataType() && result != null) {
					if (result) {
						background = BG_GREEN;
					} else {
						foreground = FG_RED;
						background = BG_RED;
						font = MONOSPACE_BOLD;
					}
				}
				// Special coloring of editable objects: modified (if history is enabled) or undefined values
				if (MatrixViewerHelper.canEdit(fTestDataProvider, object)) {
					if (highlight_modified && MatrixViewerHelper.isModified(fTestDataProvider, object)) {
						background = BG_BLUE;
					} else {
						// "-" is the text shown for an undefined value; yellow marks it only when
						// the preference is enabled.
						if (highlight_undefined && text != null && text.equals("-")) {
							background = BG_YELLOW;
						}
					}
				}
			} 
			// Get the current active element (row or column) and determine if it
			// matches the current object
			Object active_element = MatrixViewerHelper.getActiveElement();
			// An active TreeColumn highlights every cell of this provider's column; otherwise only
			// the cell whose element is the active row is highlighted.
			if (active_element instanceof TreeColumn) {
				if (fTestDataProvider != MatrixViewerHelper.getViewer().getTestdataProvider()) {
					// Nothing; this is not the active column
				} else {
					// A marked cell keeps the plain widget colors so that the mark stays visible
					// instead of the selection color.
					if (MatrixViewerHelper.isActivePart() && !MatrixViewerHelper.isMarked(cell)) {
						background = Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION);
						foreground = Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
					} else {
						background = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
						foreground = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
					}
				}
			} else if (active_element == element) {
				if (MatrixViewerHelper.isActivePart() && !MatrixViewerHelper.isMarked(cell)) {
					background = Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION);
					foreground = Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
				} else {
					background = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
					foreground = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
				}
			}
			// Matrix cells are always drawn in monospace; bold is set only for failed expected
			// values.
			if (font == null) font = MONOSPACE;
		} else {
			text = getElementName (element);
		}

		// A mark overrides both the icon and every background chosen above, in the tree and the
		// matrix alike.
		if (MatrixViewerHelper.isMarked(cell)) {
			image = Icon.MARK.getImage();
			background = BG_YELLOW;
		} else {
			image = getImage(element);
		}
		cell.setForeground (foreground);
		cell.setBackground (background);
		cell.setFont (font);
		cell.setText (text);
		cell.setImage (image);
	}
	/**
	 * {@inheritDoc}
	 */
	protected void measure (Event event, Object element) {
		// Intentionally empty
	}
	/**
	 * {@inheritDoc}
	 */
	protected void paint (Event event, Object element) {
		// Intentionally empty
	}
	/**
	 * {@inheritDoc}
	 */
	protected void erase (Event event, Object element) {
		// Intentionally empty
	}
	/**
	 * {@inheritDoc}
	 */
	public Image getImage (Object element) {
		if (fTestDataProvider == null) {
			// Without a provider the image shows the section or object kind; with one it shows the
			// state of the value.
			return getTreeImage(MatrixViewerHelper.getObject(element));
		} else {
			return getValueImage(MatrixViewerHelper.getObject(element));
		}
	}
	/**
	 * {@inheritDoc}
	 */
	public String getText (Object element) {
		if (fTestDataProvider == null) {
			return getElementName(element);
		}
		TDBInterfaceObject object = MatrixViewerHelper.getInterfaceObject(element);
		if (object == null) return null;
		// Check if value is active
		if (MatrixViewerHelper.isActive(fTestDataProvider, element) == false) return null;
		return MatrixViewerHelper.getText(fTestDataProvider, element, getResult(element) != null);
	}
	/**
	 * Returns the element name of the given objects.
	 * @param element The element for which the name is returned.
	 * @return The element name (String)
	 */
	private String getElementName(Object element) {
		String result = element == null ? "" : element.toString();
		// With the system property set, names get the type id, or child info for the Inputs and
		// Outputs sections, appended in angle brackets.
		if (fShowIds && element instanceof TreeObject) {
			TDBObject tdb_object = ((TreeObject)element).getObject();
			if (tdb_object instanceof TDBInterfaceObject) {
				result += String.format(" <%d>", ((TDBInterfaceObject)tdb_object).getTypeId());
			} else if (element instanceof TreeParent) {
				// Inputs, Outputs
				TreeParent parent = (TreeParent)element;
				if ("Inputs".equals(parent.toString())) {
					result += " <" + parent.getChildInfo() + ">";
				} else if ("Outputs".equals(parent.toString())) {
					result += " <" + parent.getChildInfo() + ">";
				}
			}
		}
		return result;
	}
	/**
	 * Returns the image of an element in the tree; i.e. an object for the tree elements (Globals/Inputs/..) or the actual object
	 * type (scalar/array/..)
	 * 
	 * @param tree_object The tree object for which the image is returned.
	 * @return The image of the of the tree object.
	 */
	private Image getTreeImage(TreeObject tree_object) 
	{
		Icon icon = null;
		TDBObject tdb_object = tree_object == null ? null : tree_object.getObject();
		if (tdb_object instanceof TDBInterfaceObject) {
			// We are in object level e.g. scalar <b> etc
			icon = Icon.VALUE;
		} else if (tree_object != null) {
			// We are on a tree node level [Inputs/Outputs/..]
			String section= tree_object.toString();
			if ("Inputs".equals(section)) {
				icon = Icon.INPUT;
			} else if ("Outputs".equals(section)){
				icon = Icon.OUTPUT;
			} else if ("Globals".equals(section)){
				icon = Icon.GLOBAL_VARIABLE;
			} else if ("Parameter".equals(section)){
				icon = Icon.PARAMETER;
			} else if ("Return".equals(section)){
				icon = Icon.RETURN;
			} else if ("Dynamics".equals(section)){
				icon = Icon.ENUM;
			}
		}
		return icon == null ? null : icon.getImage();
	}
	/**
	 * Returns the value image for the given tree node in the test data editor matrix viewer
	 * 
	 * @param tree_object The tree object for which the image is returned.
	 * @return The image of the value.
	 */
	private Image getValueImage(TreeObject tree_object) 
	{
		TDBInterfaceObject tdb_object = MatrixViewerHelper.getInterfaceObject(tree_object); 
		if (tdb_object == null) return null;

		// true to get the value that overwrites the global value (e.g. for parameter, dynamics etc)
		TDBValue tdb_value = MatrixViewerHelper.getValue(fTestDataProvider, tdb_object, true);
		Decorator decorator = null;
		// If CTE value is set then the left decoration depends on the state of the CTE value
		if (tdb_value instanceof CteValue) {
			CteValue cte_value = (CteValue)tdb_value;
			// Only inherited CTE values are decorated; a CTE value that is not inherited gets the
			// empty icon.
			if (cte_value.isInherited()) {
				if (cte_value.isOverwritten()) {
					decorator = Decorator.OVERWRITTEN_LEFT;
				} else {
					// Inherited value							
					decorator = Decorator.INHERITED_LEFT;
				}
			} 
		} else if (fTestDataProvider instanceof TDBTestStep && DataType.Expected == tdb_object.getDataType()
				&& ((TDBTestStep)fTestDataProvider).getTestStep().getTestDataState().contains(TestDataState.EXECUTED)) {
			TDBValue.Result tdb_result = tdb_value != null ? tdb_value.getResult() : null;
			if (tdb_result != null) {
				if (TDBValue.Result.Passed == tdb_result) {
					// Evaluation succeeded
					decorator = (fUseEvaluationIcons) ? Decorator.PASSED_LEFT : null;
				} else if (TDBValue.Result.Failed == tdb_result ) {
					// Evaluation failed
					decorator = (fUseEvaluationIcons) ? Decorator.FAILED_LEFT : null;
				}
			} 
		}
		// Icon.EMPTY rather than null keeps the text in every cell at the same horizontal offset.
		return decorator == null ? Icon.EMPTY.getImage() : decorator.getImage();
	}
	/**
	 * Returns the result of the given object. For non expected objects, components of expected arrays or objects that are not 
	 * scalar or enum then null is returned.
	 * 
	 * @param object The object for which the result is returned.
	 * @return True for success, false for errors
	 */
	private Boolean getResult(Object object) {
		// Check if this is a test step
		if (!(fTestDataProvider instanceof TDBTestStep)) return null;
		// Check if the test step is executed; if not then the result is null
		TDBTestStep tdb_provider = (TDBTestStep)fTestDataProvider;
		// Until the step has been executed no cell carries a result, so no pass or fail coloring
		// is applied.
		if (tdb_provider.isExecuted() == false) return null;
		// If the object to test is not an expected value then the result is null.
		TDBInterfaceObject tdb_object = MatrixViewerHelper.getInterfaceObject(object);
		if (tdb_object == null || DataType.Expected != tdb_object.getDataType()) return null;
		// Only scalar or enum values can evaluate to success or failure; for all other
		// objects (like arrays or structs) the result is null interpreted as 'evaluation not supported'.
		// For components of arrays some special implementation is required:
		if (tdb_object.isArrayObject()) {
			// The tdb object is an array type; check if the array has data
			TDBArray tdb_array = tdb_object.getArrayObject();
			if (tdb_array.hasData(tdb_provider) == false) {
				// The array contains no data; then the result is null for all element objects except for the first 
				// scalar/enum in the array object. Note. Even if there are multiple arrays (even nested arrays) then 
				// the solution is the same: The first choice is used to get the result and all others are null.
				TDBObject tdb_first_element = tdb_array.getChildren().get(0);
				// When the array holds no data, only its first element can carry a result; every
				// later element yields null, so a single cell per empty array is evaluated.
				TDBArrayElement tdb_element = tdb_object.getArrayElementObject();
				TDBInterfaceObject tdb_array_type = tdb_element.getArrayType();
				if (tdb_first_element == tdb_element) {
					// The test object is the first element in the array; return the result of the first child of the component!
					// Get the first child of the component:
					if (tdb_array_type instanceof TDBUnion) {
						TDBUnion tdb_union = (TDBUnion)tdb_array_type;
						TDBObject tdb_child = tdb_provider.getComponentObject(tdb_union);
						if (tdb_child instanceof TDBScalar || tdb_child instanceof TDBEnum) {
							// Inside an empty array, only the union member chosen by the provider
							// counts, and only if it is a scalar or enum; that member reports
							// failure, every other member null.
							return tdb_child == tdb_object ? Boolean.FALSE : null;
						} else {
							// No evaluation
							return null;
						}
					} else if (tdb_array_type instanceof TDBStruct) {
						TDBStruct tdb_struct = (TDBStruct)tdb_array_type;
						// For a struct element type the first declared child stands in for the
						// whole element; get(0) assumes the struct has at least one child.
						TDBObject tdb_child = tdb_struct.getChildren().get(0);
						if (tdb_child instanceof TDBScalar || tdb_child instanceof TDBEnum) {
							return tdb_child == tdb_object ? Boolean.FALSE : null;
						} else {
							// No evaluation
							return null;
						}
					} else {
						// The array type is not an union or struct; then the result is false
						return Boolean.FALSE;
					}
				} else {
					// It is not the first array object so return null as result [not evaluated]
					return null;
				}
			}
		}
		// True to get the overwriting value
		TDBValue tdb_value = MatrixViewerHelper.getValue(tdb_provider, tdb_object, true);
		if (tdb_value != null) {
			// The null test repeats the enclosing check and always holds here; a result other than
			// Passed or Failed falls through to null.
			TDBValue.Result tdb_result = tdb_value != null ? tdb_value.getResult() : null;
			if (tdb_result != null) {
				if (TDBValue.Result.Passed == tdb_result) {
					// Test succeeded
					return Boolean.TRUE;
				} else if (TDBValue.Result.Failed == tdb_result ) {
					// Test failed
					return Boolean.FALSE;
				}
			}
		} else if (tdb_object instanceof TDBScalar 
				|| tdb_object instanceof TDBEnum
				|| tdb_object instanceof TDBPointer) {
			// The expected value is scalar but not defined in test step; then it must be red [failed]
			return tdb_object.isArrayObject() ? null : Boolean.FALSE;
		}
		return null;
	}
}
