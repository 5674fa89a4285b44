/*
 * Dialog that collects the settings for a new plot and builds it when confirmed. These are a
 * title, a report flag, a plot mode and an include or exclude filter over the test cases of the
 * root's test object. After the dialog area is built, create() hands the widgets to an inner
 * Controller, which registers listeners, fills the viewers and syncs enablement; each Selection or
 * Modify event re-runs that sync. On OK, ConfirmationListener creates the Plot, wraps it in a
 * PlotObject under the root, adds the variables, marks the root modified and closes.
 */
package com.obbebex.tessy.views.plot.dialogs;

import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.idb.api.plots.Plot;
import com.obbebex.tessy.idb.api.plots.PlotMode;
import com.obbebex.tessy.idb.api.plots.PlotParameter;
import com.obbebex.tessy.idb.api.types.IFArray;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.views.plot.helper.internal.PlotFactory;
import com.obbebex.tessy.views.plot.helper.internal.PlotHelper;
import com.obbebex.tessy.views.plot.helper.internal.SaveHelper;
import com.obbebex.tessy.views.plot.model.PlotObject;
import com.obbebex.tessy.views.plot.model.TreeRoot;
import com.obbebex.tessy.views.plot.model.VariableObject;
import com.obbebex.ui.commons.dialog.PersistableDialog;
import com.obbebex.ui.icons.common.Icon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class NewPlotDialog extends PersistableDialog {

	/**
	 * System color taken from the current display when the class loads; it paints the button bar
	 * to match the white form body.
	 */
	private static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	
	private static final String TITLE = "New Plot";
	
	private static final String FORM_TITLE = "Set Plot Properties";
	
	private static final String TITLE_SECTION_TITLE = "Title";
	
	private static final String DEFAULT_TITLE_LABEL = "Use Default Title";
	
	private static final String SETTINGS_SECTION_TITLE = "Settings";
	
	private static final String USE_IN_REPORT_LABEL = "Use in Report";
	
	private static final String INCLUDE_EXCLUDE_SECTION_TITLE = "Include/Exclude";
	
	private static final String INITIAL_PLOT_TITLE = "New Plot";
	
	private static final String INCLUDE_ALL = "Include All";
	
	private static final String INCLUDE_SELECTED= "Include Selected";
	
	private static final String EXCLUDE_SELECTED= "Exclude Selected";
	
	/**
	 * TESTCASE_COLUMN_WIDTHS is indexed by the same position, and initializeUI sets label
	 * providers on exactly three columns, so both arrays must keep three entries in this order.
	 */
	private static final String[] TESTCASE_COLUMN_NAMES = new String[] { "Name", "Description", "Specification" };

	private static final int[] TESTCASE_COLUMN_WIDTHS = new int[] { 130, 260, 130};
	
	/**
	 * Variables to plot, each with its passing. The first key's type limits the offered plot
	 * modes, and on confirmation every entry is turned into a plot parameter. An empty map allows
	 * all modes and adds no variables.
	 */
	private final Map<IFObject, IFPass> parameters;
	
	private TableViewerColumn[] tableViewerColumns;
	
	private Button okButton;
	
	/**
	 * Assigned only in ConfirmationListener, so it stays null when the dialog is closed without
	 * confirming.
	 */
	private PlotObject plotObject;
	
	private FormToolkit toolkit;
	
	private Form form;

	private Text titleText;

	private Button defaultTitleButton;

	private Button useInReportButton;

	private ComboViewer modeViewer;

	private ComboViewer includeExcludeViewer;

	private TableViewer tableViewer;

	/**
	 * Supplies the test cases shown in the table, becomes the parent of the new PlotObject and is
	 * marked modified on confirmation.
	 */
	private TreeRoot root;
	
	public NewPlotDialog(Shell parentShell, TreeRoot root) {
		this(parentShell, root, new HashMap<IFObject, IFPass>());
	}
	
	/**
	 * Both arguments are asserted non-null; the map reference is stored as given.
	 */
	public NewPlotDialog(Shell parentShell, TreeRoot root, Map<IFObject, IFPass> parameters) {
		super(parentShell);
		Assert.isNotNull(root);
		Assert.isNotNull(parameters);
		
		this.root = root;		
		this.parameters = parameters;
	}
	
	public PlotObject getPlotObject() {
		return plotObject;
	}
	
	@Override
	public void create() {
		// super.create() builds the dialog area and the button bar, so the OK button and all
		// widgets exist before the Controller wires them; creating the Controller earlier would
		// meet null fields.
		super.create();
		okButton = getButton(IDialogConstants.OK_ID);
		new Controller();
	}
	
	/**
	 * Empty, so the dialog's own OK handling does nothing; ConfirmationListener on the OK button
	 * builds the plot and closes the dialog itself.
	 */
	protected void okPressed() {
	}
	
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(TITLE);
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Control buttonBar = super.createButtonBar(parent);
		// The parent is painted too, so the area around the buttons matches the white form.
		buttonBar.setBackground(WHITE);
		parent.setBackground(WHITE);
		return buttonBar;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		toolkit = new FormToolkit(parent.getDisplay());
		form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));
		form.setText(FORM_TITLE);
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		{
			// Two-column area: title and settings side by side, include/exclude spanning both below
		
			Composite top = toolkit.createComposite(body);
			top.setLayout(new GridLayout(2, true));
			top.setLayoutData(new GridData(GridData.FILL_BOTH));
			
			{
				Section section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
				section.setText(TITLE_SECTION_TITLE);
				section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
				Composite client = toolkit.createComposite(section);
				client.setLayout(new GridLayout());
				client.setLayoutData(new GridData(GridData.FILL_BOTH));
				
				section.setClient(client);
				
				defaultTitleButton = toolkit.createButton(client, DEFAULT_TITLE_LABEL, SWT.CHECK);
				defaultTitleButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
				titleText = toolkit.createText(client, "");
				titleText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));				
			}
			
			{
				Section section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
				section.setText(SETTINGS_SECTION_TITLE);
				section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
				Composite client = toolkit.createComposite(section);
				client.setLayout(new GridLayout());
				client.setLayoutData(new GridData(GridData.FILL_BOTH));
				
				section.setClient(client);			
				
				useInReportButton = toolkit.createButton(client, USE_IN_REPORT_LABEL, SWT.CHECK);
				useInReportButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
				// Read-only, so only the modes supplied by initializeUI can be chosen.
				modeViewer = new ComboViewer(client, SWT.READ_ONLY);
				modeViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			}
		
			{
				Section section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
				section.setText(INCLUDE_EXCLUDE_SECTION_TITLE);
				GridData layoutData = new GridData(GridData.FILL_BOTH);
				layoutData.horizontalSpan = 2;
				section.setLayoutData(layoutData);
				
				Composite client = toolkit.createComposite(section);
				client.setLayout(new GridLayout(2, true));
				client.setLayoutData(new GridData(GridData.FILL_BOTH));
				
				section.setClient(client);	

				// Takes one of the client's two columns; the table below spans both.
				includeExcludeViewer = new ComboViewer(client, SWT.READ_ONLY);
				includeExcludeViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
				// SWT.MULTI lets several test cases be picked for the include or exclude list.
				Table table = toolkit.createTable(client, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
				layoutData = new GridData(GridData.FILL_BOTH);
				layoutData.horizontalSpan = 2;
				table.setLayoutData(layoutData);
				table.setHeaderVisible(true);
				
				tableViewer = new TableViewer(table);			

				tableViewerColumns = new TableViewerColumn[TESTCASE_COLUMN_NAMES.length];
				
				for (int i = 0; i < TESTCASE_COLUMN_NAMES.length; i++) {
					TableColumn tableColumn = new TableColumn(table, SWT.NONE);
					tableColumn.setText(TESTCASE_COLUMN_NAMES[i]);
					tableColumn.setWidth(TESTCASE_COLUMN_WIDTHS[i]);
					
					tableViewerColumns[i] = new TableViewerColumn(tableViewer, tableColumn);
				}
			}
		}		
		
		return parent;
	}
	
	/**
	 * Returns the rows picked in the table, or an empty array when nothing is selected. The typed
	 * toArray requires every selected row to be a TestCase, as the column label providers also
	 * assume.
	 */
	private TestCase[] getSelectedTestCases() {
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		
		if (selection == null || selection.isEmpty()) {
			return new TestCase[0];
		}
		
		List<?> objects = selection.toList();
		return objects.toArray(new TestCase[objects.size()]);
	}
	
	/**
	 * Null only when the mode combo has no selection; initializeUI selects the first offered mode.
	 */
	private PlotMode getSelectedPlotMode() {
		IStructuredSelection selection = (IStructuredSelection) modeViewer.getSelection();
		
		if (selection == null || selection.isEmpty()) {
			return null;
		}
		
		return (PlotMode) selection.getFirstElement();
	}
	
	/**
	 * Maps the selected test cases to their ids, keeping the order of the selection; no selection
	 * gives an empty array.
	 */
	private long[] getSelectedTestCaseIDs() {
		TestCase[] testCases = getSelectedTestCases();
		long[] ids = new long[testCases.length];
		
		for (int i = 0; i < ids.length; i++) {
			ids[i] = testCases[i].getId();
		}
		
		return ids;
	}
	
	/**
	 * Holds the dialog's dynamic behaviour: each Selection or Modify event it receives recomputes
	 * widget enablement.
	 */
	private class Controller implements Listener {	
		
		/**
		 * Listeners are registered before initialization, so the Modify event from setting the
		 * title text already runs updateUI; the final updateUI call makes enablement reflect the
		 * fully initialized state.
		 */
		public Controller() {
			createListeners();
			initializeUI();
			updateUI();
		}
		
		private void createListeners() {
			defaultTitleButton.addListener(SWT.Selection, this);
			titleText.addListener(SWT.Modify, this);
			
			includeExcludeViewer.getControl().addListener(SWT.Selection, this);
			tableViewer.getControl().addListener(SWT.Selection, this);
			
			defaultTitleButton.addSelectionListener(new DefaultTitleSelectionListener());
			includeExcludeViewer.addSelectionChangedListener(new IncludeExcludeSelectionChangedListener());
			okButton.addSelectionListener(new ConfirmationListener());
		}
		
		private void initializeUI() {
			modeViewer.setLabelProvider(new PlotModeLabelProvider());
			modeViewer.setContentProvider(ArrayContentProvider.getInstance());
			
			PlotMode[] plotModes; 
			
			// Only the first key of the map is examined. An empty map offers every mode, and an
			// IFArray first key offers just ARRAY_PLOT with the combo disabled. Any other first
			// key offers TC_PLOT and TS_PLOT.
			if (parameters.isEmpty()) {
				plotModes = PlotMode.values();
			}
			else if (parameters.keySet().toArray()[0] instanceof IFArray) {
				plotModes = new PlotMode[] { PlotMode.ARRAY_PLOT };
				modeViewer.getCombo().setEnabled(false);
			}
			else {
				plotModes = new PlotMode[] { PlotMode.TC_PLOT, PlotMode.TS_PLOT };				
			}
			
			modeViewer.setInput(plotModes);
			modeViewer.setSelection(new StructuredSelection(plotModes[0]));
			
			tableViewerColumns[0].setLabelProvider(new NameColumnLabelProvider());
			tableViewerColumns[1].setLabelProvider(new DescriptionColumnLabelProvider());
			tableViewerColumns[2].setLabelProvider(new SpecificationColumnLabelProvider());
			
			tableViewer.setContentProvider(ArrayContentProvider.getInstance());
			tableViewer.setInput(root.getTestObject().getTestCaseList());
			
			includeExcludeViewer.setContentProvider(ArrayContentProvider.getInstance());
			// Positions matter: index 0 means no filter, 1 builds an include list and 2 an exclude
			// list. updateUI, ConfirmationListener and IncludeExcludeSelectionChangedListener read
			// them this way.
			includeExcludeViewer.setInput(new String[] { INCLUDE_ALL, INCLUDE_SELECTED, EXCLUDE_SELECTED });
			includeExcludeViewer.setSelection(new StructuredSelection(INCLUDE_ALL));
			
			defaultTitleButton.setSelection(true);
			// Matches the text DefaultTitleSelectionListener writes while the default-title box is
			// checked.
			titleText.setText("DEFAULT");
			useInReportButton.setSelection(true);
		}

		@Override
		public void handleEvent(Event event) {
			updateUI();
		}
		
		/**
		 * The title field is editable only while the default title is off, and OK needs a
		 * non-empty title. The table is disabled while Include All (index 0) is chosen.
		 */
		private void updateUI() {
			titleText.setEnabled(!defaultTitleButton.getSelection());	
			okButton.setEnabled(!titleText.getText().isEmpty());
			tableViewer.getControl().setEnabled(includeExcludeViewer.getCombo().getSelectionIndex() != 0);
		}
	}
	
	private class DefaultTitleSelectionListener extends SelectionAdapter {		
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Setting the text fires a Modify event, so the Controller re-runs updateUI with the
			// new title.
			titleText.setText(defaultTitleButton.getSelection() ? "DEFAULT" : INITIAL_PLOT_TITLE);	
		}
	}
	
	private class ConfirmationListener extends SelectionAdapter {
		
		@Override
		public void widgetSelected(SelectionEvent e) {
			String title = titleText.getText();
			// Holds when reached through the UI, because updateUI disables OK while the title is
			// empty.
			Assert.isTrue(title.length() > 0);
			PlotMode plotMode = getSelectedPlotMode();
			Assert.isNotNull(plotMode);
			long[] selectedTestCaseIDs = getSelectedTestCaseIDs();
			long[] includeList = null;
			long[] excludeList = null;
			
			// Example: with Exclude Selected (index 2) and rows with ids 4 and 7 picked,
			// excludeList is {4, 7} and includeList stays null. Include All leaves both null.
			switch (includeExcludeViewer.getCombo().getSelectionIndex()) {
				case 1:
					includeList = selectedTestCaseIDs;
					break;
				case 2:
					excludeList = selectedTestCaseIDs;
					break;

				default:
					break;
			}
			
			// The report flag comes straight from the checkbox; the filter lists are set
			// afterwards on the created plot.
			Plot plot = PlotFactory.getInstance().createPlot(title, plotMode, useInReportButton.getSelection());
			plot.setIncludeList(includeList);
			plot.setExcludeList(excludeList);
			
			plotObject = new PlotObject(root, plot);
							
			if (!parameters.isEmpty()) {
				// For each variable and passing pair, the helper creates or updates a parameter on
				// the plot. A VariableObject child is added under the PlotObject only when a
				// parameter comes back.
				for (Map.Entry<IFObject, IFPass> entry : parameters.entrySet()) {
					IFObject ifObject = entry.getKey();
					IFPass passing = entry.getValue();
					PlotParameter newParameter = PlotHelper.createOrUpdateParameter(plot, ifObject, passing);
					
					if (newParameter != null) {
						new VariableObject(plotObject, newParameter);
					}
				}
			}
											
			// The root is flagged as modified before closing. setReturnCode(OK) takes the place of
			// the default OK handling left empty in okPressed.
			SaveHelper.getInstance().setModified(root);
			setReturnCode(OK);
			close();
		}
	}
	
	private class IncludeExcludeSelectionChangedListener implements ISelectionChangedListener {
	
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			// With Include All chosen every row is selected, in line with no filter being built;
			// updateUI disables the table at the same time.
			if (includeExcludeViewer.getCombo().getSelectionIndex() == 0) {
				tableViewer.getTable().selectAll();
			}
		}
	}
	
	private class NameColumnLabelProvider extends ColumnLabelProvider {
	
		@Override
		public String getText(Object element) {
			TestCase testCase = (TestCase) element;
			// Shows number and name separated by a space, e.g. number 3 and name Init give "3
			// Init"; every row gets the same yellow cube icon.
			return testCase.getTestCaseNumber() + " " + testCase.getName();
		}
		
		@Override
		public Image getImage(Object element) {
			return Icon.CUBE_YELLOW.getImage();
		}
		
	}
	
	private class DescriptionColumnLabelProvider extends ColumnLabelProvider {
		
		@Override
		public String getText(Object element) {
			return ((TestCase) element).getDescription();
		}
		
	}
	
	private class SpecificationColumnLabelProvider extends ColumnLabelProvider {
		
		@Override
		public String getText(Object element) {
			return ((TestCase) element).getSpecification();
		}
		
	}
	
	private class PlotModeLabelProvider extends LabelProvider {
		
		@Override
		public String getText(Object element) {
			// The combo shows each mode's wording rather than its enum constant name.
			return ((PlotMode) element).getWording();
		}
	}
	
}
