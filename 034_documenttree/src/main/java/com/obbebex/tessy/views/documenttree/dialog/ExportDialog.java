/*
 * Collects the settings for exporting one test object: target directory, file name, file type,
 * value conversion, value set and whether to open the file afterwards. The constructor loads
 * remembered choices from the plugin preference store and reads the test object's module to decide
 * whether integer conversion is offered. createControls builds the widgets from those choices, and
 * listeners keep the name's extension and the type combo in step while updateUI gates the OK
 * button. When setValues succeeds, it validates the paths, stores the results in fields and writes
 * them back to the preferences, and the getters then read those fields.
 */
package com.obbebex.tessy.views.documenttree.dialog;

import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.ui.preferences.util.DialogPreferences;
import com.obbebex.tessy.views.documenttree.Activator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ExportDialog extends ImportExportDialog {

	/**
	 * Maps each display name in the type combo to its file extension; HashMap iteration order is
	 * unspecified, so the suffix loops below test entries in no fixed order, and matches have no
	 * dot check, so a name like "reportcsv" counts as CSV.
	 */
	private static final Map<String, String> supportedTypes = new HashMap<>();
	static {
		supportedTypes.put("CSV", "csv");
		supportedTypes.put("Text", "txt");
		supportedTypes.put("Excel", "xls");
		supportedTypes.put("XLSX", "xlsx");
		supportedTypes.put("YAML", "yml");
	}
	private static final String EXPORT_DIALOG_RECENT_DIRECTORIES = "EXPORT_RECENT_DIRECTORIES";
	/**
	 * Prefix only; the constructor appends "_" and the test object name to remember a directory
	 * per test object.
	 */
	private static final String EXPORT_DIALOG_RECENT_DIRECTORY = "EXPORT_DIALOG_RECENT_DIRECTORY";
	private static final String EXPORT_DIALOG_TYPE = "EXPORT_TYPE";
	private static final String EXPORT_DIALOG_CONVERSION = "EXPORT_CONVERSION";
	private static final String EXPORT_DIALOG_ACTUAL_VALUES = "EXPORT_ACTUAL_VALUES";
	private static final String EXPORT_DIALOG_OPEN_AFTER_EXPORT = "EXPORT_OPEN";
	private static final String DEFAULT_OUTPUT_DIRECTORY;
	static {
		// Offered as the only recent directory when no list has been stored yet.
		DEFAULT_OUTPUT_DIRECTORY = System.getProperty("user.home") + File.separator + "backup";
	}
	private final IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
	private final FilePreferences filePreferences;
	/**
	 * Entries shown in the directory combo; setValues moves the chosen directory to the front.
	 */
	private final List<String> recentDirectories = new ArrayList<>();
	private final String recentTestObjectDirectory;
	private final String recentTestObjectDirectoryPreferenceKey;

	private ComboViewer directoryViewer;
	private Button btnBrowseDirectory;
	private Text txtName;
	private ComboViewer typeViewer;
	private Button btnOpenAfterExport;
	private Button btnNoConversion;
	private Button btnPhysicalConversion;
	private Button btnIntegerConversion;
	private Button btnExpectedValues;
	private Button btnActualValues;

	private String fileName;
	private Conversion conversion;
	private boolean actualValues;
	private boolean openAfterExport;
	/**
	 * Fixed in the constructor from the module's "Conversion DLL" value and used to enable the
	 * integer radio button.
	 */
	private final boolean enableConversion;
	private final TestObject testObject;

	public ExportDialog(Shell parentShell, TestObject testObject) {
		super(parentShell);
		this.testObject = testObject;
		this.filePreferences = new FilePreferences(this.testObject);
		this.filePreferences.load();
		// Starts as the bare test object name for the Name field; setValues replaces it with the
		// absolute output path.
		this.fileName = this.testObject.getName();

		//read stored values
		this.recentTestObjectDirectoryPreferenceKey = EXPORT_DIALOG_RECENT_DIRECTORY + "_" + this.testObject.getName();
		// IPreferenceStore returns an empty string for an unset string key, which the isEmpty
		// check below relies on.
		this.recentTestObjectDirectory = preferences.getString(recentTestObjectDirectoryPreferenceKey);

		String fileNames = preferences.getString(EXPORT_DIALOG_RECENT_DIRECTORIES);
		// The stored list is comma separated; this local list shadows the field until it is copied
		// in below.
		final List<String> recentDirectories = ListUtilities.ListFromString(fileNames, ",");
		if (recentDirectories.isEmpty()) {
			recentDirectories.add(DEFAULT_OUTPUT_DIRECTORY);
		}
		// Adds the test object's last directory if it is missing, so createControls can preselect
		// it.
		if (!this.recentTestObjectDirectory.isEmpty() && (!recentDirectories.contains(this.recentTestObjectDirectory))) {
			recentDirectories.add(this.recentTestObjectDirectory);
		}
		this.recentDirectories.addAll(recentDirectories);
		// The stored value is an ordinal written by setValues; an unset key reads as 0 and so
		// selects the first Conversion constant.
		this.conversion = Conversion.values()[this.preferences.getInt(EXPORT_DIALOG_CONVERSION)];
		this.actualValues = this.preferences.getBoolean(EXPORT_DIALOG_ACTUAL_VALUES);
		String conversionDll = this.testObject.getModule().getString("Conversion DLL");
		// Conversion is offered only when the module names a conversion DLL other than "none",
		// compared ignoring case.
		if (conversionDll.isEmpty() || conversionDll.equalsIgnoreCase("none")) {
			this.enableConversion = false;
		} else {
			this.enableConversion = true;
		}
	}

	@Override
	protected void createControls(FormToolkit toolkit, Composite parent) {
		//Export controls
		Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Export File");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Composite client = toolkit.createComposite(section);
		client.setLayout(new GridLayout(3, false));
		section.setClient(client);

		toolkit.createLabel(client, "Directory: ");

		this.directoryViewer = new ComboViewer(client, SWT.BORDER);
		this.directoryViewer.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.directoryViewer.setContentProvider(ArrayContentProvider.getInstance());
		this.directoryViewer.setInput(this.recentDirectories);
		// Prefer the directory last used for this test object, otherwise the first recent entry.
		if (recentDirectories.contains(this.recentTestObjectDirectory)) {
			this.directoryViewer.setSelection(new StructuredSelection(this.recentTestObjectDirectory));
		} else {
			if (!recentDirectories.isEmpty()) {
				this.directoryViewer.setSelection(new StructuredSelection(this.recentDirectories.get(0)));
			}
		}
		// Typing or browsing a directory re-checks whether OK may be enabled.
		this.directoryViewer.getCombo().addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updateUI();
			}
		});

		this.btnBrowseDirectory = toolkit.createButton(client, " ... ", SWT.PUSH);
		this.btnBrowseDirectory.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.OPEN);
				final String currentDirectoryName = directoryViewer.getCombo().getText();
				final File currentDirectory = new File(currentDirectoryName);
				final String filterPath;
				// Browsing starts in the typed directory when it exists, otherwise in the
				// directory kept by DialogPreferences for import and export.
				if (currentDirectory.isDirectory()) {
					filterPath = currentDirectory.getAbsolutePath();
				} else {
					filterPath = DialogPreferences.getDirectory("dialog.importExportTestObjectDirectory",
							testObject);
				}
				dialog.setFilterPath(filterPath);
				final String directoryName = dialog.open();
				// The dialog returns null when cancelled; setting the text fires the modify
				// listener above and so updateUI.
				if (directoryName != null) {
					directoryViewer.getCombo().setText(directoryName);
				}
			}
		});

		toolkit.createLabel(client, "Name: ");
		this.txtName = toolkit.createText(client, this.fileName, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).span(2, 1).applyTo(this.txtName);
		// Typing a known extension switches the type combo, for example "report.csv" selects
		// "CSV".
		this.txtName.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updateFileExtension();
				updateUI();
			}
		});

		toolkit.createLabel(client, "Type: ");

		this.typeViewer = new ComboViewer(client, SWT.READ_ONLY);
		this.typeViewer.setContentProvider(ArrayContentProvider.getInstance());
		// Sorting gives a stable order despite the HashMap: CSV, Excel, Text, XLSX, YAML.
		Object[] array = supportedTypes.keySet().toArray();
		Arrays.sort(array);
		this.typeViewer.setInput(array);
		String type = this.preferences.getString(EXPORT_DIALOG_TYPE);
		// Falls back to Excel when no type has been stored.
		if (type.isEmpty()) {
			type = "Excel";
		}
		this.typeViewer.setSelection(new StructuredSelection(type));
		// Choosing a type rewrites the extension in the Name field.
		this.typeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				updateFileName();
				updateUI();
			}
		});

		// Fill the third cell of the type row and the first cell of the next row so the checkbox
		// lines up under the input column of the three-column grid.
		toolkit.createLabel(client, "");
		toolkit.createLabel(client, "");

		this.btnOpenAfterExport = toolkit.createButton(client, "Open file after export", SWT.CHECK);
		this.btnOpenAfterExport.setSelection(this.preferences.getBoolean(EXPORT_DIALOG_OPEN_AFTER_EXPORT));

		Composite bottom = toolkit.createComposite(parent);
		GridLayout layout = new GridLayout(2, true);
		layout.marginWidth = 0;
		bottom.setLayout(layout);
		bottom.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		//Conversion controls
		section = toolkit.createSection(bottom, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Conversion");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);

		this.btnNoConversion = toolkit.createButton(client, Conversion.NONE.getWording(), SWT.RADIO);
		this.btnNoConversion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.btnPhysicalConversion = toolkit.createButton(client, Conversion.CONVERT_TO_PHYSICAL.getWording(),
				SWT.RADIO);
		this.btnPhysicalConversion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Physical conversion can never be chosen here; integer conversion only when
		// enableConversion is set.
		this.btnPhysicalConversion.setEnabled(false);
		this.btnIntegerConversion = toolkit.createButton(client, Conversion.CONVERT_TO_INTEGER.getWording(), SWT.RADIO);
		this.btnIntegerConversion.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.btnIntegerConversion.setEnabled(this.enableConversion);
		// Integer is preselected only when it was stored and is available; every other case,
		// including a stored physical conversion, shows "none".
		if (!((this.conversion == Conversion.CONVERT_TO_INTEGER) && this.enableConversion)) {
			this.btnNoConversion.setSelection(true);
		} else {
			this.btnIntegerConversion.setSelection(true);
		}

		//Actual values controls
		section = toolkit.createSection(bottom, Section.TITLE_BAR | Section.EXPANDED);
		section.setText("Export Options");
		section.setLayout(new FillLayout());
		section.setLayoutData(new GridData(GridData.FILL_BOTH));
		client = toolkit.createComposite(section);
		client.setLayout(new GridLayout());
		section.setClient(client);

		this.btnExpectedValues = toolkit.createButton(client, "Input and expected values", SWT.RADIO);
		this.btnExpectedValues.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.btnExpectedValues.setSelection(!this.actualValues);
		this.btnActualValues = toolkit.createButton(client, "Input and actual values", SWT.RADIO);
		this.btnActualValues.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.btnActualValues.setSelection(this.actualValues);
		// The button is disabled but still restored from preferences, so a stored true stays
		// selected and is read back by setValues.
		this.btnActualValues.setEnabled(false);

		// Defers the name and type sync to a later event-loop pass; these calls may set widget
		// text and fire listeners that reach updateUI, which reads the OK button.
		parent.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				updateFileName();
				updateFileExtension();
			}
		});
	}

	@Override
	protected String getDialogTitle() {
		return "Export";
	}

	@Override
	protected String getFormTitle() {
		return "Edit Export Settings";
	}

	@Override
	protected void updateUI() {
		final String directoryName = this.directoryViewer.getCombo().getText();
		final String fileName = this.txtName.getText();
		final String type = this.typeViewer.getCombo().getText();
		// Only checks that the three fields are non-empty; path validity is checked later in
		// setValues.
		getButton(IDialogConstants.OK_ID).setEnabled(
				(!directoryName.isEmpty()) && (!fileName.isEmpty()) && (!type.isEmpty()));
	}

	@Override
	protected boolean setValues() {
		final String directoryName = this.directoryViewer.getCombo().getText();
		final File directory = new File(directoryName);
		// An existing file of that name is rejected; a missing directory is created with its
		// parents, and a failure returns false.
		if (directory.isFile()) {
			MessageDialog.openError(getShell(), getDialogTitle(),
					String.format("'%s' is not a directory", directoryName));
			return false;
		} else {
			if (!directory.exists()) {
				if (!directory.mkdirs()) {
					MessageDialog.openError(getShell(), getDialogTitle(),
							String.format("Failed to create directory '%s'", directoryName));
					return false;
				}
			}
		}
		String fileName = this.txtName.getText();
		// The type combo is read-only, so its text is one of the map keys and yields an extension.
		final String type = supportedTypes.get(this.typeViewer.getCombo().getText());
		// Appends the extension unless the name already ends with it, ignoring case: "data" with
		// type Excel becomes "data.xls", while "data.XLS" is kept.
		if (!fileName.toLowerCase().endsWith(type.toLowerCase())) {
			fileName += "." + type.toLowerCase();
		}
		final File file = new File(directory, fileName);
		// Rejects a name that resolves to an existing directory.
		if (file.isDirectory()) {
			MessageDialog.openError(getShell(), getDialogTitle(), String.format("'%s' is not a file", fileName));
			return false;
		}
		this.fileName = file.getAbsolutePath();
		this.actualValues = this.btnActualValues.getSelection();
		// Maps the selected radio button to the enum, with NONE as the fallback.
		if (this.btnPhysicalConversion.getSelection()) {
			this.conversion = Conversion.CONVERT_TO_PHYSICAL;
		} else {
			if (this.btnIntegerConversion.getSelection()) {
				this.conversion = Conversion.CONVERT_TO_INTEGER;
			} else {
				this.conversion = Conversion.NONE;
			}
		}
		this.openAfterExport = this.btnOpenAfterExport.getSelection();
		//update preferences
		this.preferences.setValue(EXPORT_DIALOG_OPEN_AFTER_EXPORT, this.openAfterExport);
		// Move-to-front: choosing C from [A, B, C] gives [C, A, B], so the list holds no duplicate
		// of the chosen entry.
		this.recentDirectories.remove(directoryName);
		this.recentDirectories.add(0, directoryName);
		final List<String> directories;
		// Only the ten most recent directories are persisted; the in-memory list keeps the rest.
		if (this.recentDirectories.size() <= 10) {
			directories = this.recentDirectories;
		} else {
			directories = this.recentDirectories.subList(0, 10);
		}
		final String directoryNames = ListUtilities.ListToString(directories, null);
		this.preferences.setValue(EXPORT_DIALOG_RECENT_DIRECTORIES, directoryNames);
		this.preferences.setValue(this.recentTestObjectDirectoryPreferenceKey, directoryName);
		this.preferences.setValue(EXPORT_DIALOG_TYPE, this.typeViewer.getCombo().getText());
		// Saved as an ordinal, matching the index lookup in the constructor.
		this.preferences.setValue(EXPORT_DIALOG_CONVERSION, this.conversion.ordinal());
		this.preferences.setValue(EXPORT_DIALOG_ACTUAL_VALUES, this.actualValues);

		//update file preferences
		this.filePreferences.setSelectedFileForExport(this.fileName);
		this.filePreferences.save();
		return true;
	}

	/**
	 * Replaces a known extension with the selected type's one: "report.csv" switched to Excel
	 * strips "csv" to "report." and becomes "report.xls"; "report" becomes "report.xls".
	 */
	private void updateFileName() {
		String extension = supportedTypes.get(this.typeViewer.getCombo().getText());
		String oldFileName = this.txtName.getText();
		// Leaves an empty name alone and returns when the name already ends with the chosen
		// extension.
		if (oldFileName.isEmpty() || (oldFileName.toLowerCase().endsWith(extension))) {
			return;
		}
		String newFileName = oldFileName;
		for (Map.Entry<String, String> type : supportedTypes.entrySet()) {
			final String value = type.getValue();
			if (newFileName.toLowerCase().endsWith(value)) {
				newFileName = newFileName.substring(0, newFileName.length() - value.length());
				break;
			}
		}
		// Adds the separating dot when the name had no known extension to strip.
		if (!newFileName.endsWith(".")) {
			newFileName += ".";
		}
		newFileName += extension;
		// Skips setText when nothing changed, since setText would fire the name listener and its
		// type sync again.
		if (!newFileName.equals(oldFileName)) {
			this.txtName.setText(newFileName);
		}
	}

	/**
	 * Reverse of updateFileName: selects the type whose extension ends the name, so "r.yml"
	 * selects "YAML"; with no match the type stays unchanged.
	 */
	private void updateFileExtension() {
		String oldExtension = this.typeViewer.getCombo().getText();
		String newExtension = null;
		String fileName = this.txtName.getText();
		for (Map.Entry<String, String> type : supportedTypes.entrySet()) {
			String key = type.getKey();
			String value = type.getValue();
			if (fileName.toLowerCase().endsWith(value)) {
				newExtension = key;
				break;
			}
		}
		// Setting the selection fires the type listener, whose updateFileName then returns early
		// because the name already ends with the extension.
		if ((newExtension != null) && (!newExtension.equals(oldExtension))) {
			this.typeViewer.setSelection(new StructuredSelection(newExtension));
		}
	}

	@Override
	public void trace() {
		System.out.println("File: " + this.fileName);
		System.out.println("Conversion: " + this.conversion);
		System.out.println("Actual Values: " + this.actualValues);
	}

	public String getFileName() {
		return this.fileName;
	}

	public Conversion getConversion() {
		return this.conversion;
	}

	public boolean isActualValues() {
		return this.actualValues;
	}

	/**
	 * Returns the Excel template in the "templates" folder under the path from
	 * FileUtilities.getTestSysPath, with the extension matching the output file, for example
	 * "out.xlsx" gives "ts_excel_template.xlsx"; for other types it returns null.
	 */
	public String getTemplateFileName() {
		String templateFileName = FileUtilities.getTestSysPath() + File.separator + "templates" + File.separator + "ts_excel_template";
		if (fileName.toLowerCase().endsWith(".xls")) {
			templateFileName += ".xls";
		} else {
			if (fileName.toLowerCase().endsWith(".xlsx")) {
				templateFileName += ".xlsx";
			} else {
				templateFileName = null;
			}
		}
		return templateFileName;
	}

	/**
	 * Returns the display name whose extension ends the file name, or "Unknown"; before setValues
	 * the file name is the bare test object name.
	 */
	public String getExportType() {
		for (Map.Entry<String, String> type : supportedTypes.entrySet()) {
			String key = type.getKey();
			String value = type.getValue();
			if (fileName.toLowerCase().endsWith(value)) {
				return key;
			}
		}
		return "Unknown";
	}

	/**
	 * Holds the checkbox state captured by setValues; it stays false until setValues has run.
	 */
	public boolean getOpenAfterExport() {
		return this.openAfterExport;
	}
}
