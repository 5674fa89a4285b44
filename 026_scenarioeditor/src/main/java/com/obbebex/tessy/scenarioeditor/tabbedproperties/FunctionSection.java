/*
 * Builds a property section for a selected Function. It has a title bar carrying the function's
 * name, a parameter table and a return table, each driven by a JFace TableViewer. The content
 * providers, label providers, tooltip and cell modifier all read the shared `function` field that
 * setInput stores. refresh() adds or removes the Value column depending on whether the function is
 * a TimeStepChildElement, reloads both viewers, and hides whichever section has nothing to show.
 * It then fires a synthetic resize so the ControlListener spreads the column widths evenly. A
 * Value edit goes through VariableTableCellModifier, which writes the Variable and calls
 * updateData to mark the scenario dirty and redraw. Scenario-change listening is active only
 * between aboutToBeShown and aboutToBeHidden.
 */
package com.obbebex.tessy.scenarioeditor.tabbedproperties;

import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.FunctionCall;
import com.obbebex.tessy.sce.api.Parameter;
import com.obbebex.tessy.sce.api.ReturnValue;
import com.obbebex.tessy.sce.api.TimeStepChildElement;
import com.obbebex.tessy.sce.api.Variable;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;
import com.obbebex.tessy.scenarioeditor.helper.Helper;
import com.obbebex.tessy.scenarioeditor.helper.PluginImages;
import com.obbebex.tessy.scenarioeditor.helper.tooltip.ITooltipHandler;
import com.obbebex.tessy.scenarioeditor.helper.tooltip.TooltipSupport;

import java.util.HashMap;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Property section showing a selected Function: its name as section title, a parameter table and a
 * return-value table, with a Value column only while the input is a call in a time step.
 */
public class FunctionSection extends DefaultTextPropertySection {
	private Composite composite;
	/**
	 * Sections keyed by the label text given to createSection2; a second section with the same
	 * label would replace the earlier entry.
	 */
	private HashMap<String, Section> sections;
	private Text name;
	private Table paramTable;
	private Composite nameSection;
	private TableViewer paramTableViewer;
	private TableViewer returnTableViewer;
	private Table returnTable;
	/**
	 * Last Function received by setInput, held as Object; a later non-Function selection leaves it
	 * unchanged, so every reader re-checks its type with instanceof.
	 */
	private Object function;

	private final String COL_NAME = "Name";
	private final String COL_TYPE = "Type";
	private final String COL_VALUE = "Value";

	/**
	 * Created in createControls and released in dispose; ReturnTableLabelProvider returns these
	 * instances directly as verdict icons, so they must stay alive as long as the return table.
	 */
	private Image REDCROSS;
	private Image PLACEHOLDER;
	private Image GREENHOOK;
	private Composite returnClient;
	private Composite paramClient;
	private ControlListener listener;
	private TooltipSupport tooltip;

	/**
	 * main Method for creating controls, adding listeners, and so on.
	 */
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		// Each createImage allocates an SWT image owned by this section, which is why dispose must
		// free all three.
		REDCROSS = PluginImages.getImageDescriptorMap("redcross")
				.get("obj16").createImage();
		PLACEHOLDER = PluginImages.getImageDescriptorMap("placeholder16x16")
				.get("obj16").createImage();
		GREENHOOK = PluginImages.getImageDescriptorMap(
				"greenhook").get("obj16")
				.createImage();

		super.createControls(parent, tabbedPropertySheetPage);
		composite = getWidgetFactory().createFlatFormComposite(parent);

		sections = new HashMap<String, Section>();
		// The title of this section is replaced by the function name in refresh; its client only
		// holds a hidden Text, so the title bar alone shows the name.
		Composite client = createSection2(composite, "Name: "); //$NON-NLS-1$
		nameSection = client.getParent();
		setTitleFontSize((Section)nameSection);
		name = getWidgetFactory().createText(client, null) ;
		name.setVisible(false);
		FormData labelData1 = new FormData();
		labelData1.top = new FormAttachment(0, 0);
		labelData1.left = new FormAttachment(0, 0);
		labelData1.right = new FormAttachment(100, 0);
		// The name section is pinned to the top of the composite and stretched across its full
		// width; the parameter section attaches below it.
		nameSection.setLayoutData(labelData1);

		client = createSection2(composite, "Parameter: ");
		paramClient = client;
		paramTable = getWidgetFactory().createTable(client, SWT.SINGLE | SWT.FULL_SELECTION | SWT.FLAT);
		getWidgetFactory().adapt(paramTable,false,false);
		paramTableViewer = new TableViewer(paramTable);
		paramTableViewer.setContentProvider(new ParamTableContentProvider());
		paramTableViewer.setLabelProvider(new ParamTableLabelProvider());
		paramTable.setHeaderVisible(true);

		// Resize handler that shares the available width evenly across every column of both
		// tables; refresh triggers it through fireControlEvent2 after the column set changes.
		listener = new ControlListener()
		{
			@Override
			public void controlMoved(ControlEvent e) {
			}

			private void ajustTable(Table table) {
				TableColumn[] columns = table.getColumns();

				// 23 pixels are held back before dividing: a 300-pixel table with three columns
				// gets (300 - 23) / 3 = 92 pixels per column, and with two columns gets 138.
				int tmp = table.getBounds().width;
				tmp -= 23;

				int width = tmp / columns.length;

				for (int i = 0; i < columns.length; i++) {
					columns[i].setWidth(width);
				}
			}

			@Override
			public void controlResized(ControlEvent e) {
				ajustTable(paramTable);
				ajustTable(returnTable);
			}
		};
		composite.addControlListener(listener);

		// Cell editors, TableLayout column data and TableColumns all line up by index with
		// colNamesVar, which is also the property list handed to the cell modifier.
		String[] colNamesVar = new String[] { COL_NAME, COL_TYPE, COL_VALUE };
		createTableColumns(paramTableViewer, colNamesVar);
		TableLayout layout = new TableLayout();
		layout.addColumnData(new ColumnPixelData(70, true));
		layout.addColumnData(new ColumnPixelData(70, true));
		layout.addColumnData(new ColumnPixelData(70, true));
		paramTable.setLayout(layout);
		// The TableLayout applies its 70-pixel entries to these columns in creation order, so the
		// order here must match colNamesVar.
		TableColumn nameColumn = new TableColumn(paramTable, SWT.LEFT);
		nameColumn.setText(COL_NAME);
		TableColumn typeColumn = new TableColumn(paramTable, SWT.LEFT);
		typeColumn.setText(COL_TYPE);
		TableColumn valueColumn = new TableColumn(paramTable, SWT.RIGHT);
		valueColumn.setText(COL_VALUE);
		paramTableViewer.setColumnProperties(colNamesVar);
		// The modifier is installed on both tables, but canModify lets only the Value column of a
		// time-step element be edited.
		paramTableViewer.setCellModifier(new VariableTableCellModifier());

		FormData labelData = new FormData();
		labelData.top = new FormAttachment(nameSection, 5);
		labelData.left = new FormAttachment(0, 5);
		labelData.right = new FormAttachment(100, -5);
		paramClient.getParent().setLayoutData(labelData);
		paramClient.setLayout(new FillLayout());

		FormData tabData = new FormData();
		tabData.top = new FormAttachment(paramClient, 2);
		tabData.left = new FormAttachment(0, 5);
		tabData.right = new FormAttachment(100, -5);

		// The return table has no name column, so its property list holds only Type and Value, and
		// its label provider indexes columns accordingly.
		client = createSection2(composite, "Return: ");
		returnClient = client;
		returnTable = getWidgetFactory().createTable(client, SWT.SINGLE | SWT.FULL_SELECTION | SWT.FLAT);
		returnTableViewer = new TableViewer(returnTable);
		returnTableViewer.setContentProvider(new ReturnTableContentProvider());
		returnTableViewer.setLabelProvider(new ReturnTableLabelProvider());
		returnTable.setHeaderVisible(true);
		// Tooltip support must be attached after returnTable exists, because the handler reads the
		// table and the shared function field.
		createReturnTableToolTipSupport();
		String[] colNamesVar1 = new String[] { COL_TYPE, COL_VALUE };
		createTableColumns(returnTableViewer, colNamesVar1);
		TableLayout layout1 = new TableLayout();
		layout1.addColumnData(new ColumnPixelData(105, true));
		layout1.addColumnData(new ColumnPixelData(105, true));
		returnTable.setLayout(layout1);
		TableColumn typeColumn1 = new TableColumn(returnTable, SWT.CENTER);
		typeColumn1.setText(COL_TYPE);
		TableColumn valueColumn1 = new TableColumn(returnTable, SWT.RIGHT);
		valueColumn1.setText(COL_VALUE);
		returnTableViewer.setColumnProperties(colNamesVar1);
		returnTableViewer.setCellModifier(new VariableTableCellModifier());

		FormData labelDataReturn = new FormData();
		// The return section is attached below the parameter Section, that is paramClient's
		// parent, not below the client composite.
		labelDataReturn.top = new FormAttachment(paramClient.getParent(), 5);
		labelDataReturn.left = new FormAttachment(0, 5);
		labelDataReturn.right = new FormAttachment(100, -5);
		returnClient.getParent().setLayoutData(labelDataReturn);
		returnClient.setLayout(new FillLayout());

		FormData tabDataReturn = new FormData();
		tabDataReturn.top = new FormAttachment(returnClient, 2);
		tabDataReturn.left = new FormAttachment(0, 5);
		tabDataReturn.right = new FormAttachment(100, -5);
	}

	/**
	 * Sends a synthetic Resize to the composite so the listener recomputes column widths after
	 * refresh has added or removed a Value column.
	 */
	private void fireControlEvent2(){
		composite.notifyListeners(SWT.Resize, new Event());
	}

	/**
	 * Adds a right-aligned Value column only when no column already has that header and returns
	 * it; returns null when one exists, so repeated refreshes never duplicate it.
	 */
	public TableColumn createValueColumn(Table table){
		boolean hasValueColumn = false;

		for (TableColumn column : table.getColumns()) {
			if(column.getText().equals(COL_VALUE))
			{
				hasValueColumn = true;
				break;
			}
		}

		if(!hasValueColumn){
			TableColumn valueColumn = new TableColumn(table, SWT.RIGHT);
			valueColumn.setText(COL_VALUE);
			return valueColumn;
		}
		return null;
	}

	/**
	 * Disposes the first column whose header is Value and stops; a table without such a column is
	 * left unchanged.
	 */
	public void removeValueColumn(Table table){
		for (TableColumn column : table.getColumns()) {
			if(column.getText().equals(COL_VALUE))
			{
				column.dispose();
				return;
			}
		}
	}

	/**
	 * Gives every column a right-aligned TextCellEditor; whether a cell may actually be edited is
	 * decided by the cell modifier's canModify.
	 */
	private void createTableColumns(TableViewer viewer, String[] colNames) {
		CellEditor[] cellEditors = new CellEditor[colNames.length];
		for (int i = 0; i < cellEditors.length; i++) {
			cellEditors[i] = new TextCellEditor(viewer.getTable(), SWT.RIGHT);
		}
		viewer.setCellEditors(cellEditors);
	}

	private void createReturnTableToolTipSupport() {
		// Offers a tooltip only while the input is a FunctionCall. The text has one
		// Actual/Expected line per EvalMacro, each formatted by Helper.adaptHexDecValues against
		// the return value's value. The result is null when the macro list is null or empty.
		tooltip = new TooltipSupport(returnTable, new ITooltipHandler() {
			@Override
			public String getTooltipText() {
				if(function instanceof FunctionCall){
					FunctionCall functionCall = (FunctionCall)function;

					final List<EvalMacro> evalMacroList = functionCall.getEvalMacroList();
					if(evalMacroList != null)
					{
						StringBuilder builder = new StringBuilder();
						for (int j = 0; j < evalMacroList.size(); j++) {
							final ReturnValue returnValue = functionCall.getReturnValue();
							final EvalMacro evalMacro = evalMacroList.get(j);
							final String actualValueStr = Helper.adaptHexDecValues(returnValue.getValue(), evalMacro.getActual());
							final String expectedValueStr = Helper.adaptHexDecValues(returnValue.getValue(), evalMacro.getExpected());
							builder.append("\n    Actual: ");
							builder.append(actualValueStr);
							builder.append(", Expected: ");
							builder.append(expectedValueStr);
						}
						return evalMacroList.isEmpty() ? null : builder.toString();
					}
				}
				return null;
			}

			@Override
			public boolean prepareTooltip(int column, int row) {
				if(function instanceof FunctionCall) return true;

				return false;
			}
		});
	}

	/**
	 * Creates an expanded title-bar Section under parent, records it in sections by label, and
	 * returns its FillLayout client; callers reach the Section itself through client.getParent().
	 */
	private Composite createSection2(Composite parent, String label) {
		Section section = getWidgetFactory().createSection(parent,
				Section.TITLE_BAR | Section.EXPANDED);

		Composite client = getWidgetFactory().createComposite(section);
		client.setLayout(new FillLayout());

		sections.put(label, section);

		section.setClient(client);
		section.setText(label);
		return client;
	}

	@Override
	public void aboutToBeShown() {
		// Registers for scenario changes only while visible; aboutToBeHidden removes the same
		// registration.
		ScenarioEditorController.getInstance().addScenarioChangeListener(this);
	}

	@Override
	public void aboutToBeHidden() {
		ScenarioEditorController.getInstance().removeScenarioChangeListener(this);
	}

	/**
	 * Asserts a structured selection and keeps only its first element; a first element that is not
	 * a Function leaves the previous function in place.
	 */
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		Assert.isTrue(selection instanceof IStructuredSelection);
		Object input = ((IStructuredSelection) selection).getFirstElement();
		if (input instanceof Function) {
			this.function = (Function) input;
		}
	}

	@Override
	public void refresh() {
		if (function instanceof Function) {
			final Function function = (Function) this.function;

			((Section)nameSection).setText(function.getName());
			((Section)nameSection).layout();
			composite.layout();

			// Only a call in a time step carries values, so other functions show just name and
			// type columns.
			if (function instanceof TimeStepChildElement) {
				createValueColumn(paramTable);
				createValueColumn(returnTable);
			}
			else{
				removeValueColumn(paramTable);
				removeValueColumn(returnTable);
			}

			// Set after the columns, so the rows are labelled in every column shown.
			paramTableViewer.setInput(function);
			returnTableViewer.setInput(function);

			// The whole Section is toggled along with the table, so an absent return value or an
			// empty parameter list hides its title bar too.
			if(function.getReturnValue() == null)
			{
				returnTable.setVisible(false);
				returnClient.getParent().setVisible(false);
			}
			else
			{
				returnTable.setVisible(true);
				returnClient.getParent().setVisible(true);
			}
			if(function.getParameters() == null || function.getParameters().isEmpty())
			{
				paramTable.setVisible(false);
				paramClient.getParent().setVisible(false);
			}
			else
			{
				paramTable.setVisible(true);
				paramClient.getParent().setVisible(true);
			}
			// Fired last, so column widths are computed for the column set chosen above.
			fireControlEvent2();
		}
	}

	@Override
	protected void updateData() {
		// This section is removed as a listener around setDirty, so any scenario-change
		// notification from that call skips it; it is then re-added and refreshed directly.
		final ScenarioEditorController controller = ScenarioEditorController.getInstance();
		controller.removeScenarioChangeListener(this);
		controller.setDirty(true);
		controller.addScenarioChangeListener(this);
		refresh();
	}

	@Override
	public void dispose() {
		// SWT images are not garbage collected, so the three icons from createControls must be
		// disposed here along with the widgets.
		super.dispose();
		name.dispose();
		nameSection.dispose();

		paramTable.dispose();
		returnTable.dispose();
		REDCROSS.dispose();
		PLACEHOLDER.dispose();
		GREENHOOK.dispose();
	}

	/**
	 * Ignores inputElement and reads the shared function field, returning its parameters as an
	 * array, or an empty array when there is no Function or no parameter list.
	 */
	class ParamTableContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			if(function instanceof Function){
				final List<Parameter> parameters = ((Function)function).getParameters();
				if(parameters != null)
				{
					return parameters.toArray(new Parameter[parameters.size()]);
				}
			}
			return new Object[]{};
		}

		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		@Override
		public void dispose() {
		}
	}

	class ParamTableLabelProvider implements ITableLabelProvider {

		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Columns 0 to 2 map to name, type and value; when refresh removes the Value column,
			// index 2 is simply no longer requested.
			if(element instanceof Variable)
			{
				if (columnIndex == 0)
				{
					return ((Variable) element).getName();
				}
				else if (columnIndex == 1)
				{
					return ((Variable) element).getType();
				}
				else if (columnIndex == 2)
				{
					return ((Variable) element).getValue();
				}
			}
			return null;
		}
	}

	/**
	 * Yields at most one row, the function's return value, and none when it is null; inherits the
	 * empty inputChanged and dispose.
	 */
	class ReturnTableContentProvider extends ParamTableContentProvider {

		@Override
		public Object[] getElements(Object inputElement) {
			if(function instanceof Function){
				final ReturnValue value = ((Function)function).getReturnValue();
				if(value != null)
				{
					return new Object[]{value};
				}
			}
			return new Object[]{};
		}
	}


	class ReturnTableLabelProvider extends ParamTableLabelProvider {

		/**
		 * Shows a verdict icon in column 0 only for a FunctionCall whose scenario has been
		 * executed: a red cross for FAILED, a green hook for PASSED, and the placeholder for any
		 * other result.
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if((function instanceof FunctionCall)==false) return null;
			if (columnIndex == 0) {
				FunctionCall timeStepChildElement = (FunctionCall)function;
				if(timeStepChildElement.getTimeStep().getScenario().isExecuted())
				{
					final Evaluable.Result passed = timeStepChildElement.getPassed();
					switch (passed) {
					case FAILED:
						return REDCROSS;
					case PASSED:
						return GREENHOOK;
					default:
						return PLACEHOLDER;
					}
				}
				return null;
			}
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			// Return rows have no name, so columns 0 and 1 are type and value, matching
			// colNamesVar1.
			if(element instanceof Variable)
			{
				if (columnIndex == 0)
				{
					return ((Variable) element).getType();
				}
				else if (columnIndex == 1)
				{
					return ((Variable) element).getValue();
				}
			}
			return null;
		}
	}

	class VariableTableCellModifier implements ICellModifier {
		@Override
		public boolean canModify(Object element, String property) {
			// Editing is allowed only in the Value column and only while the input is a
			// TimeStepChildElement, the same condition under which refresh shows that column.
			if (function instanceof TimeStepChildElement
					&& property.equals(COL_VALUE))
			{
				return true;
			}
			return false;
		}

		@Override
		public Object getValue(Object element, String property) {
			Variable var = (Variable) element;
			if (property.equals(COL_NAME)) {
				return var.getName();
			} else if (property.equals(COL_TYPE)) {
				return var.getType();
			} else if (property.equals(COL_VALUE)) {
				return var.getValue();
			}
			return null;
		}

		@Override
		public void modify(Object element, String property, Object value) {
			// JFace hands the TableItem to modify rather than the row object, hence the getData
			// unwrap; an unchanged value is ignored, so a no-op edit does not mark the scenario
			// dirty.
			TableItem item = (TableItem) element;
			Variable var = (Variable) item.getData();
			if (property.equals(COL_VALUE) && !var.getValue().equals(value)) {
				var.setValue((String) value);
				updateData();
			}
		}
	}
}
