/*
 * Lets the user pick which modules of the current project to save, along with optional settings, a
 * requirements mode and an output folder, and remembers these choices in the plug-in preference
 * store. The constructor loads the stored options and a list of recent folders. createDialogArea
 * builds a checkable tree of project items, pre-checked from the document tree view's selection,
 * plus option buttons and a folder combo. Every widget change calls update, which copies widget
 * state into the fields and enables OK only for a usable choice. On OK, setValues validates the
 * input, creates the folder and writes the preferences back; callers then read the result through
 * the getters.
 */
package com.obbebex.tessy.views.documenttree.dialog;

import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.Project;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.commons.helper.ImageHelper;
import com.obbebex.tessy.views.documenttree.Activator;
import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.UI;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ContainerCheckedTreeViewer;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class SaveDatabaseDialog extends PersistableDialog {

	/**
	 * Preference keys. The most-recent-folder key is stored once per project by appending an
	 * underscore and the project name.
	 */
	private	static final String	SAVE_DATABASE_RECENT_FOLDERS				= "SAVE_DATABASE_RECENT_FOLDERS";
	private	static final String	SAVE_DATABASE_MOST_RECENT_FOLDER			= "SAVE_DATABASE_LAST_OUTPUT_DIRECTORY";
	private	static final String	SAVE_DATABASE_INCLUDE_REQUIREMENTS			= "SAVE_DATABASE_INCLUDE_REQUIREMENTS";
	private	static final String	SAVE_DATABASE_INCLUDE_COVERAGE_SETTINGS		= "SAVE_DATABASE_INCLUDE_COVERAGE_SETTINGS";
	private	static final String	SAVE_DATABASE_INCLUDE_REPORT_SETTINGS		= "SAVE_DATABASE_INCLUDE_REPORT_SETTINGS";
	private	static final String	SAVE_DATABASE_INCLUDE_DIALOG_SETTINGS		= "SAVE_DATABASE_INCLUDE_DIALOG_SETTINGS";
	
	private	static final String	DIALOG_TITLE	= "Save Database";
	private	static final String	FORM_TITLE		= "Select Modules";
	
	
	/**
	 * Requirements mode. Its ordinal is what gets stored in the preferences, so reordering or
	 * removing constants changes the meaning of values already saved.
	 */
	static public enum SaveRequirementsOption {
	
		NONE("Don't save requirements"),
		LINKED("Save linked requirements"),
		ALL("Save all requirements");
		
		private	final String	label;
		
		private SaveRequirementsOption(final String label) {
			this.label = label;
		}
		
		String getLabel() {
			return this.label;
		}
	}
	
	
	private	final IPreferenceStore			preferences;
	/**
	 * Candidate output folders shown in the combo, in order and without duplicates. When loaded,
	 * only directories that exist are kept.
	 */
	private	final List<String>				recentFiles;
	
	private	ContainerCheckedTreeViewer		treeViewer;
	
	private	Button							selectAllButton;
	private	Button							deselectAllButton;
	private	Label							selectionCountLabel;
	
	private	ComboViewer 					folderViewer;
	private	Button							selectFolderButton;
	
	private	Button							saveNoRequirementsButton;
	private	Button							saveLinkedRequirementsButton;
	private	Button							saveAllRequirementsButton;
	
	private	Button							saveCoverageSettingsButton;
	private	Button							saveReportSettingsButton;
	private	Button							saveDialogSettingsButton;
	
	/**
	 * Checked modules and chosen folder as last read by update. Both form the dialog's result
	 * after OK.
	 */
	private	List<Module>					modules;
	private	File							outputFolder;	
	
	private final Project					project;
	private final String					defaultOutputDirectory;
	
	/**
	 * Option fields. They are loaded from preferences in the constructor, refreshed from the
	 * buttons by update, and written back by setValues.
	 */
	private SaveRequirementsOption			saveRequirements;
	private	boolean							saveCoverageSettings;
	private	boolean							saveReportSettings;
	private	boolean							saveDialogSettings;
	
	/**
	 * Builds the folder list from the database folder followed by the stored recent folders, then
	 * reads the saved options. When nothing is stored, the defaults set here are used.
	 */
	public SaveDatabaseDialog(final File databaseFolder, final Shell parentShell) {
		super(parentShell);
		this.preferences = Activator.getDefault().getPreferenceStore();
		this.recentFiles = new ArrayList<String>();
		this.modules = new ArrayList<>(); 
		
		this.project = Services.require(TessyService.class).getProject();
		this.defaultOutputDirectory = this.project.getBackupFolder().getPath();
		
		this.recentFiles.add(this.defaultOutputDirectory);		
		
		// Example: database folder D:\db with stored "E:\a,F:\b" gives "D:\db,E:\a,F:\b". The list
		// is cleared first, so only entries kept by initFolderList remain, with the database
		// folder leading if it exists.
		String folderList = new StringBuilder(databaseFolder.getAbsolutePath()).append(",").append(this.preferences.getString(SAVE_DATABASE_RECENT_FOLDERS)).toString();			
		this.recentFiles.clear();
		initFolderList(folderList);
		
		// Initialise options
		this.preferences.setDefault(SAVE_DATABASE_INCLUDE_REQUIREMENTS, SaveRequirementsOption.NONE.ordinal());
		this.preferences.setDefault(SAVE_DATABASE_INCLUDE_COVERAGE_SETTINGS, false);
		this.preferences.setDefault(SAVE_DATABASE_INCLUDE_REPORT_SETTINGS, false);
		this.preferences.setDefault(SAVE_DATABASE_INCLUDE_DIALOG_SETTINGS, false);
		
		// The stored int indexes values() directly, so it must lie within the enum's range (0 to
		// 2).
		this.saveRequirements = SaveRequirementsOption.values()[this.preferences.getInt(SAVE_DATABASE_INCLUDE_REQUIREMENTS)];
		this.saveCoverageSettings = this.preferences.getBoolean(SAVE_DATABASE_INCLUDE_COVERAGE_SETTINGS);
		this.saveReportSettings = this.preferences.getBoolean(SAVE_DATABASE_INCLUDE_REPORT_SETTINGS);
		this.saveDialogSettings = this.preferences.getBoolean(SAVE_DATABASE_INCLUDE_DIALOG_SETTINGS);
	}
	
	/**
	 * Splits the comma-separated list and appends each entry that is an existing directory and not
	 * already listed. Order is kept, so the first valid entry becomes the combo's fallback
	 * selection.
	 */
	private void initFolderList(final String folderList) {
		final List<String> recentFiles = ListUtilities.ListFromString(folderList, ",");		
		for (String fileName : recentFiles) {
			if (new File(fileName).isDirectory() && (!this.recentFiles.contains(fileName)))
				this.recentFiles.add(fileName);
		}
	}

	@Override
	public void create() {
		// update reads the OK button, which exists only after super.create has built the button
		// bar. That is why the initial state is computed here rather than inside createDialogArea.
		super.create();
		update();
	}
	
	@Override
	protected Point getDefaultSize() {
		return new Point(800, 500);
	}
	
	@Override
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setText(DIALOG_TITLE);
	}
		
	@Override
	protected void okPressed() {
		if (this.setValues()) {
			this.trace();
			super.okPressed();
		}
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		
		Control buttonBar = super.createButtonBar(parent);
		
		// Sets both the button bar and its parent to white.
		buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
		parent.setBackground(ColorDescriptor.WHITE.getColor());
		
		return buttonBar;
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Create the form toolkit
		FormToolkit toolkit = new FormToolkit(parent.getDisplay());
		
		Form form = toolkit.createForm(parent);
		form.setLayoutData(new GridData(GridData.FILL_BOTH));
		form.setText(FORM_TITLE);
		form.setForeground(ColorDescriptor.BLACK.getColor());
		
		Composite body = form.getBody();
		body.setLayout(new GridLayout());
		body.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Two equal-width columns: the module tree on the left, and the preferences and
		// requirements sections on the right. The output folder section is added to the body below
		// them.
		Composite top = toolkit.createComposite(body);
		
		GridLayout layout = new GridLayout(2, true);
		layout.marginWidth = 0;
		top.setLayout(layout);
		top.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Section section = toolkit.createSection(top, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Modules");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);
		
		this.treeViewer = new ContainerCheckedTreeViewer(client, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);		
		this.treeViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		this.treeViewer.setContentProvider(new DocumentTreeContentProvider());
		this.treeViewer.setLabelProvider(new DocumentTreeLabelProvider());
		this.treeViewer.addFilter(new DocumentTreeFilter());
		
		// Roots are the project's children, supplied by DocumentTreeContentProvider, and
		// DocumentTreeFilter hides branches without modules.
		this.treeViewer.setInput(Services.require(TessyService.class).getProject());
		
		
		// Pre-checks modules derived from the document tree view's selection: a module itself, or
		// the owning module of a test object or test run. For a folder, every item beneath it is
		// visited by appending its children to the work list.
		List<TessyTreeItem> selection = UI.getSelectedElements("com.obbebex.tessy.views.DocumentTreeView", TessyTreeItem.class);
		
		// The LinkedHashSet drops a module reached twice, e.g. selected directly and also through
		// its folder, while keeping first-seen order.
		Set<Module> selectedModules = new LinkedHashSet<Module>();
		
		while (!selection.isEmpty()) {
			
			TessyTreeItem item = selection.remove(0);
			
			if (item instanceof Module) {
				selectedModules.add((Module) item);
			}
			else if(item instanceof TestObject) {
				selectedModules.add(((TestObject) item).getModule());
			}
			else if(item instanceof TestRun) {
				selectedModules.add(((TestRun) item).getModule()); 
			}
			else if(item instanceof FolderContainer) {
				selection.addAll(item.getChilds());
			}
		}
		
		Object[] elements = selectedModules.toArray();
		
		this.treeViewer.setCheckedElements(elements);
		// The second argument asks the viewer to reveal the selected modules, expanding their
		// parents as needed.
		this.treeViewer.setSelection(new StructuredSelection(elements), true);
		this.treeViewer.addCheckStateListener(new ICheckStateListener() {			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				update();
			}
		});	
		
		Composite bottom = toolkit.createComposite(client);
		bottom.setLayout(new GridLayout(2, false));
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite	buttons = toolkit.createComposite(bottom);
		buttons.setLayout(new GridLayout(2, true));
		
		this.selectAllButton = toolkit.createButton(buttons, "Select &All", SWT.PUSH);
		setButtonLayoutData(this.selectAllButton);
		this.selectAllButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// getVisibleExpandedElements returns only expanded, visible items, so the tree is
				// expanded first to make every item eligible. update then refreshes modules, which
				// the selection reuses to highlight exactly the checked modules.
				treeViewer.expandAll();
				treeViewer.setCheckedElements(treeViewer.getVisibleExpandedElements());
				update();
				treeViewer.setSelection(new StructuredSelection(modules));
			}
		});	
		
		this.deselectAllButton = toolkit.createButton(buttons, "&Deselect All", SWT.PUSH);
		setButtonLayoutData(this.deselectAllButton);
		this.deselectAllButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Clearing all checks leaves zero modules, so update disables OK.
				treeViewer.setCheckedElements(new Object[] {});
				update();
			}
		});
		
		// Selection Label		
		this.selectionCountLabel = toolkit.createLabel(bottom, "");
		// The text is filled in by update on every change.
		this.selectionCountLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.selectionCountLabel.setAlignment(SWT.RIGHT);
		this.selectionCountLabel.setForeground(ColorDescriptor.getColor(SWT.COLOR_DARK_GRAY));
		
		// Settings group
		Composite	wrapper = toolkit.createComposite(top);
		GridLayoutFactory.fillDefaults().applyTo(wrapper);
		GridDataFactory.fillDefaults().applyTo(wrapper);
		
		section = toolkit.createSection(wrapper, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Preferences");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);
		
		// Initial check states come from the fields loaded in the constructor. Each change only
		// calls update, which rereads every button.
		this.saveCoverageSettingsButton = toolkit.createButton(client, "Save coverage settings", SWT.CHECK);
		this.saveCoverageSettingsButton.setToolTipText("Save settings from the \"Coverage Settings\" preference page");
		this.saveCoverageSettingsButton.setSelection(this.saveCoverageSettings);
		this.saveCoverageSettingsButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		
		this.saveReportSettingsButton = toolkit.createButton(client, "Save test report options", SWT.CHECK);
		this.saveReportSettingsButton.setToolTipText("Save settings from the \"Test Report Options\" preference page");
		this.saveReportSettingsButton.setSelection(this.saveReportSettings);
		this.saveReportSettingsButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		
		this.saveDialogSettingsButton = toolkit.createButton(client, "Save default directories for dialogs", SWT.CHECK);
		this.saveDialogSettingsButton.setToolTipText("Save default directories from the \"Dialog Settings\" preference page");
		this.saveDialogSettingsButton.setSelection(this.saveDialogSettings);
		this.saveDialogSettingsButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		
		// Requirements group
		section = toolkit.createSection(wrapper, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Requirements");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);
		
		// Radio buttons in one composite act as a group. update maps whichever one is selected to
		// the enum.
		this.saveNoRequirementsButton = toolkit.createButton(client, SaveRequirementsOption.NONE.getLabel(), SWT.RADIO);
		this.saveNoRequirementsButton.setSelection(this.saveRequirements == SaveRequirementsOption.NONE);
		this.saveNoRequirementsButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		
		this.saveLinkedRequirementsButton = toolkit.createButton(client, SaveRequirementsOption.LINKED.getLabel(), SWT.RADIO);
		this.saveLinkedRequirementsButton.setSelection(this.saveRequirements == SaveRequirementsOption.LINKED);
		this.saveLinkedRequirementsButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		
		this.saveAllRequirementsButton = toolkit.createButton(client, SaveRequirementsOption.ALL.getLabel(), SWT.RADIO);
		this.saveAllRequirementsButton.setSelection(this.saveRequirements == SaveRequirementsOption.ALL);
		this.saveAllRequirementsButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		
		// Output Folder
		
		section = toolkit.createSection(body, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Output Folder");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(2, false));
		section.setClient(client);
		
		
		this.folderViewer = new ComboViewer(client, SWT.BORDER);
		this.folderViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));       
		this.folderViewer.setContentProvider(ArrayContentProvider.getInstance());
		       
		this.folderViewer.setInput(this.recentFiles);
		
		// Preselects the last folder used for this project, otherwise the first recent folder.
		String lastFolder = this.preferences.getString(SAVE_DATABASE_MOST_RECENT_FOLDER + "_" + this.project.getName());
		if (!lastFolder.isEmpty())
			this.folderViewer.setSelection(new StructuredSelection(lastFolder));
		else
			this.folderViewer.setSelection(new StructuredSelection(this.recentFiles.get(0)));
        
		// The modify listener is registered after the initial selection. Like the other listeners
		// it calls update, and update can only run once the OK button exists.
		this.folderViewer.getCombo().addModifyListener(new ModifyListener() {			
			@Override
			public void modifyText(ModifyEvent e) {
				update();
			}
		});
		this.folderViewer.getCombo().setFocus();
		
		this.selectFolderButton = toolkit.createButton(client, " ... ", SWT.PUSH);
		this.selectFolderButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Browsing starts at whatever is typed in the combo. A cancelled dialog returns
				// null and leaves the text unchanged. Otherwise, setting the text fires the modify
				// listener and thus update.
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				
            	String filterPath = folderViewer.getCombo().getText();
            	dialog.setFilterPath(filterPath);
              
              	String folderName = dialog.open();
              
              	if (folderName != null) {
            	  	folderViewer.getCombo().setText(folderName);
              	}				
			}
		});

		
		return parent;
	}
	
	/**
	 * Copies all widget state into the fields, refreshes the count label and gates OK. It runs
	 * after every change, so the fields always mirror the widgets.
	 */
	private void update() {		
		this.modules = getSelectedModules();
		
		// If no radio button is selected, NONE is used.
		if (this.saveNoRequirementsButton.getSelection())
			this.saveRequirements = SaveRequirementsOption.NONE;
		else if (this.saveLinkedRequirementsButton.getSelection())
			this.saveRequirements = SaveRequirementsOption.LINKED;
		else if (this.saveAllRequirementsButton.getSelection())
			this.saveRequirements = SaveRequirementsOption.ALL;
		else
			this.saveRequirements = SaveRequirementsOption.NONE;
		
		this.saveCoverageSettings = this.saveCoverageSettingsButton.getSelection();
		this.saveReportSettings = this.saveReportSettingsButton.getSelection();
		this.saveDialogSettings = this.saveDialogSettingsButton.getSelection();
		
		String folderName = this.folderViewer.getCombo().getText();
		this.outputFolder = new File(folderName);
		
		int count = this.modules.size();
		// Example: a count of 1 gives "1 module selected", while 0 or 3 give "0 modules selected"
		// or "3 modules selected".
		this.selectionCountLabel.setText(String.format("%d module%s selected", count, (count == 1) ? "" : "s"));		
		
		// OK needs at least one checked module, non-empty folder text, and a path that is not an
		// existing file. A path that does not exist yet is allowed, because setValues creates it.
		super.getButton(IDialogConstants.OK_ID).setEnabled((count > 0) && (!folderName.isEmpty()) && (!this.outputFolder.isFile()));		
	}
	
	/**
	 * Runs on OK. After showing an error it returns false, which keeps the dialog open.
	 * Preferences are written only once validation and folder creation succeed.
	 */
	private boolean setValues() {
		
		if (this.modules.isEmpty()) {
			MessageDialog.openError(getShell(), DIALOG_TITLE, "At least one module must be selected.");
			return false;
		}
		
		if (!this.outputFolder.exists()) {
			// mkdirs also creates missing parent folders. It returns false if the folder cannot be
			// created.
			if (!this.outputFolder.mkdirs()) {
				MessageDialog.openError(getShell(), DIALOG_TITLE, "The specified output folder could not be created.");
				return false;
			}
		}
		else if (this.outputFolder.isFile()) {
			MessageDialog.openError(getShell(), DIALOG_TITLE, "The specified output folder is not a directory.");
			return false;
		}

		this.preferences.setValue(SAVE_DATABASE_INCLUDE_REQUIREMENTS, this.saveRequirements.ordinal());
		this.preferences.setValue(SAVE_DATABASE_INCLUDE_COVERAGE_SETTINGS, this.saveCoverageSettings);
		this.preferences.setValue(SAVE_DATABASE_INCLUDE_REPORT_SETTINGS, this.saveReportSettings);
		this.preferences.setValue(SAVE_DATABASE_INCLUDE_DIALOG_SETTINGS, this.saveDialogSettings);
		
		// Recent list example: [D:\db, E:\a] with new output F:\out becomes [F:\out, D:\db, E:\a],
		// while an already listed path keeps its place. The project's backup folder is removed
		// before saving, and at most the first 10 entries are stored.
		String fileName = this.outputFolder.getAbsolutePath();
		if (!this.recentFiles.contains(fileName))
			this.recentFiles.add(0, fileName);
		this.recentFiles.remove(this.defaultOutputDirectory);
		
		List<String> folders = (this.recentFiles.size() <= 10) ? this.recentFiles : this.recentFiles.subList(0, 10);
		String fileNames = ListUtilities.ListToString(folders, null);
		this.preferences.setValue(SAVE_DATABASE_RECENT_FOLDERS, fileNames);	
		// Remembered per project, so each project preselects its own last folder next time.
		this.preferences.setValue(SAVE_DATABASE_MOST_RECENT_FOLDER + "_" + this.project.getName(), fileName);
		
		return true;
	}

	/**
	 * Keeps only checked Module items. Folders the container tree checks along with their children
	 * are dropped, so the result counts modules only.
	 */
	private List<Module> getSelectedModules() {
		List<Module> modules = new ArrayList<Module>();		
		Object[] selection = this.treeViewer.getCheckedElements();		
		for (Object object : selection) {
			if (object instanceof Module) {
				modules.add((Module) object);
			}
		}
		return modules;
	}
	
	/**
	 * Prints the chosen values to standard output. okPressed calls it only after setValues has
	 * succeeded.
	 */
	public void trace() {
		
		System.out.println("Modules: ");
		for (Module module : this.modules)
			System.out.println("- " + module.getName());
		
		System.out.println("Save Requirements: " + this.saveRequirements);
		System.out.println("Save Coverage Settings: " + this.saveCoverageSettings);
		System.out.println("Save Report Settings: " + this.saveReportSettings);
		System.out.println("Save Dialog Settings: " + this.saveDialogSettings);
		
		System.out.println("Output Folder: " + this.outputFolder.getAbsolutePath());
	}
	
	/**
	 * Returns a copy, so callers cannot alter the dialog's own list.
	 */
	public List<Module> getModules() {
		return new ArrayList<>(this.modules);
	}
	
	public File getOutputFolder() {
		return this.outputFolder;
	}
	
	public SaveRequirementsOption getSaveRequirements() {
		return this.saveRequirements;
	}
	
	public boolean getSaveCoverageSettings() {
		return this.saveCoverageSettings;
	}
	
	public boolean getSaveReportSettings() {
		return this.saveReportSettings;
	}
	
	public boolean getSaveDialogSettings() {
		return this.saveDialogSettings;
	}
	
	/**
	 * Shows the project's children as roots, with folder children below them. Any other element
	 * has no children.
	 */
	private static class DocumentTreeContentProvider implements ITreeContentProvider {

		@Override
		public void dispose() {
			/* Do nothing */
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			/* Do nothing */
		}

		@Override
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof Project)
				return ((Project)inputElement).getChilds().toArray();
			return null;
		}

		@Override
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof FolderContainer)
				return ((FolderContainer)parentElement).getChilds().toArray();
			return null;
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof TessyTreeItem)
				return ((TessyTreeItem)element).getParent();
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			if (element instanceof FolderContainer)
				return ((FolderContainer)element).hasChilds();
			return false;
		}
		
	}	
	
	/**
	 * Labels each project item with its name and the image ImageHelper supplies for it.
	 */
	private static class DocumentTreeLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element instanceof TessyTreeItem)
				return ((TessyTreeItem)element).getName();
			return null;
		}
		
		@Override
		public Image getImage(Object element) {			
			if(element instanceof TessyTreeItem)
				return ImageHelper.getImage((TessyTreeItem)element, false, false);			
			return null;
		}
		
	}
	
	/**
	 * Keeps modules, plus any folder that has a module somewhere beneath it, found breadth-first
	 * through a queue. Other items and folders with no module are hidden.
	 */
	private static class DocumentTreeFilter extends ViewerFilter {
		
		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			
			if (element instanceof Module) {
				return true;
			}
			else if (element instanceof FolderContainer) {
				
				Queue<TessyTreeItem>	elements = new LinkedList<TessyTreeItem>();
				elements.add((TessyTreeItem) element);
				
				while (!elements.isEmpty()) {
					
					TessyTreeItem item = elements.remove();
					
					// Returns at the first module found, so the search stops without visiting the
					// rest of the folder.
					if (item instanceof Module)
						return true;
					
					elements.addAll(item.getChilds());			        					   
				}
				
				return false;
			}
			
			return false;
		}
	}

	
}
