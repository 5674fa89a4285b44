/*
 * A workbench preference page for report output: per-report directories, per-report file name
 * patterns, a logo image file and a template path, all as field editors on the execution
 * preference store. The constructor attaches a listener to that store and has the property adapter
 * seed the logo image default, and init then hands the same store to the page so the field editors
 * use it. When the logo key changes in the store, the listener copies the new value into the
 * current project's report logo attribute, and deletes the attribute when the value is empty. File
 * name patterns are checked per report type, and an invalid pattern marks its field with an error.
 */
package com.obbebex.tessy.ui.execution.preferences.pages;

import com.obbebex.ite.model.project.api.Attribute;
import com.obbebex.ite.model.project.api.Project;
import com.obbebex.ite.model.project.api.ProjectAttributes;
import com.obbebex.tessy.execution.api.report.util.ReportFileNamePatterns;
import com.obbebex.tessy.execution.api.report.util.ReportType;
import com.obbebex.tessy.model.project.api.IteProject;
import com.obbebex.tessy.model.project.api.TessyProject;
import com.obbebex.tessy.ui.commons.preferences.AttributedDirectoryFieldEditor;
import com.obbebex.tessy.ui.commons.preferences.AttributedFileFieldEditor;
import com.obbebex.tessy.ui.execution.Activator;
import com.obbebex.tessy.ui.execution.preferences.ExecutionPreferences;
import com.obbebex.tessy.ui.execution.preferences.PropertyPreferencesAdapter;
import com.obbebex.ui.icons.common.Icon;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ReportOptionsPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

    /**
     * A single store instance shared by the listener, the adapter and, through init, every field
     * editor, so a value written by one is seen by the others.
     */
    private final IPreferenceStore preferences = ExecutionPreferences.getPreferenceStore();
    
    private final PropertyPreferencesAdapter propertyPreferences;
    
    public ReportOptionsPreferencePage() {
        // FLAT style lays out each field editor on its own instead of aligning label and control
        // columns across all the editors.
        super(FLAT);
        
        // The listener gets every change on the store and filters for the logo image key itself.
        preferences.addPropertyChangeListener(new LogoImagePreferenceListener());
        
        propertyPreferences = new PropertyPreferencesAdapter(preferences);
        // This runs in the constructor, before createFieldEditors, so the provider's logo value is
        // already the store default when the logo field editor loads.
        propertyPreferences.load();
        
    }
    
	@Override
	public void init(IWorkbench workbench) {
		
		// Field editors take their store from the page, so it must be the same store the adapter
		// seeded and the listener watches.
		setPreferenceStore(preferences);

	}
	
	@Override
	protected void createFieldEditors() {

		Composite parent = getFieldEditorParent();
		parent.setLayout(new GridLayout());
		
		// information box
		Composite infoComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginBottom = 5;
		// A negative left margin moves the info icon and text 5 pixels to the left.
		layout.marginLeft = -5;
		infoComposite.setLayout(layout);
		// Gives the info row layout data that spans 3 columns and 1 row of the parent grid.
		GridDataFactory.generate(infoComposite, 3, 1);
		
		final Label infoImage = new Label(infoComposite, SWT.NONE);
		infoImage.setImage(Icon.INFORMATION.getImage());
		
		final Label infoText = new Label(infoComposite, SWT.NONE);
		infoText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		infoText.setText("These settings are saved individually for each project.");
		
		
		/* directory field editors */
		Group directoryGroup = new Group(parent, SWT.NONE);
		directoryGroup.setLayout(new GridLayout());
		directoryGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		directoryGroup.setText("Output Directories");
		
		final Composite directoryComposite = new Composite(directoryGroup, SWT.NONE);
		directoryComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// All four directory editors get the same fourth argument: the literal
		// "$(TESSY_TESTAREA)", then the platform separator, then "report", for example
		// "$(TESSY_TESTAREA)/report" where the separator is a slash.
		addField(
				new AttributedDirectoryFieldEditor(
						ExecutionPreferences.convertKey("preferences.execution.testReportDirectory"),
						"Test Details Report",
						directoryComposite,
						"$(TESSY_TESTAREA)" + File.separator + "report"));
		
		addField(
				new AttributedDirectoryFieldEditor(
						ExecutionPreferences.convertKey("preferences.execution.batchReportDirectory"),
						"Test Overview Report",
						directoryComposite,
						"$(TESSY_TESTAREA)" + File.separator + "report"));
		
		addField(
				new AttributedDirectoryFieldEditor(
						ExecutionPreferences.convertKey("preferences.execution.planningCoverageReportDirectory"),
						"Planning Coverage Report",
						directoryComposite,
						"$(TESSY_TESTAREA)" + File.separator + "report"));
		
		addField(
				new AttributedDirectoryFieldEditor(
						ExecutionPreferences.convertKey("preferences.execution.executionCoverageReportDirectory"),
						"Execution Coverage Report",
						directoryComposite,
						"$(TESSY_TESTAREA)" + File.separator + "report"));
	        
		
		
		
		/* file name pattern field editors */
		final Group fileNameGroup = new Group(parent, SWT.NONE);
		fileNameGroup.setLayout(new GridLayout());
		fileNameGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileNameGroup.setText("File Names");
		
		final Composite fileNameComposite = new Composite(fileNameGroup, SWT.NONE);
		fileNameComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Each pattern editor is tied to its ReportType so that doCheckState checks against that
		// type's rules; the variable is reused only after the previous editor has been added.
		PatternFieldEditor fileNameEditor = new PatternFieldEditor(
				ReportType.TEST_DETAILS,
				ExecutionPreferences.convertKey("preferences.execution.testReportFileName"),
				"Test Details Report",
				fileNameComposite);
		addField(fileNameEditor);
		// getTextControl can be called here because PatternFieldEditor overrides it as public; the
		// tooltip shows the pattern help text for this report type.
		fileNameEditor.getTextControl().setToolTipText(ReportFileNamePatterns.getInfoText(ReportType.TEST_DETAILS));

		
		fileNameEditor = new PatternFieldEditor(
				ReportType.TEST_OVERVIEW,
				ExecutionPreferences.convertKey("preferences.execution.batchReportFileName"),
				"Test Overview Report",
				fileNameComposite);
		addField(fileNameEditor);
		fileNameEditor.getTextControl().setToolTipText(ReportFileNamePatterns.getInfoText(ReportType.TEST_OVERVIEW));

		
		fileNameEditor = new PatternFieldEditor(
				ReportType.PLANNING_COVERAGE,
				ExecutionPreferences.convertKey("preferences.execution.planningCoverageFileName"),
				"Planning Coverage Report",
				fileNameComposite);
		addField(fileNameEditor);
		fileNameEditor.getTextControl().setToolTipText(ReportFileNamePatterns.getInfoText(ReportType.PLANNING_COVERAGE));

		
		fileNameEditor = new PatternFieldEditor(
				ReportType.EXECUTION_COVERAGE,
				ExecutionPreferences.convertKey("preferences.execution.executionCoverageFileName"),
				"Execution Coverage Report",
				fileNameComposite);
		addField(fileNameEditor);
		fileNameEditor.getTextControl().setToolTipText(ReportFileNamePatterns.getInfoText(ReportType.EXECUTION_COVERAGE));
		



		/* logo image field editors */
		final Group logoImageGroup = new Group(parent, SWT.NONE);
		logoImageGroup.setLayout(new GridLayout());
		logoImageGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		logoImageGroup.setText("Logo Image");
		
		final Composite logoImageComposite = new Composite(logoImageGroup, SWT.NONE);
		logoImageComposite.setLayout(new GridLayout());
		logoImageComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// The key is the same one the listener and PropertyPreferencesAdapter use, so when the
		// page stores a new value here, the listener passes it to the project attribute.
		addField(
				new AttributedFileFieldEditor(
						ExecutionPreferences.convertKey("preferences.execution.logoImage"),
						"",
						logoImageComposite,
						""));
		
		
		
		
		/* template options field editors */
		final Group templatePathGroup = new Group(parent, SWT.NONE);
		templatePathGroup.setLayout(new GridLayout());
		templatePathGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		templatePathGroup.setText("Template Path");
		
		final Composite templatePathComposite = new Composite(templatePathGroup, SWT.NONE);
		templatePathComposite.setLayout(new GridLayout());
		templatePathComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// Unlike the report directory editors, this editor has an empty label and an empty fourth
		// argument, and the group title serves as its heading.
		addField(
				new AttributedDirectoryFieldEditor(
						ExecutionPreferences.convertKey("preferences.execution.templatePath"),
						"",
						templatePathComposite,
						""));
		
	}

	// --- inner class ----------------------------------------------
	
	private static class PatternFieldEditor extends StringFieldEditor {
		
		/**
		 * Chooses which set of rules ReportFileNamePatterns.validate applies to the text typed in
		 * this field.
		 */
		private final ReportType reportType;
		
		public PatternFieldEditor(ReportType reportType, String name, String labelText, Composite parent) {
			super(name, labelText, parent);
			
			this.reportType = reportType;
		}

		/**
		 * Checks the text in the control, not the stored value. validate returns null for an
		 * acceptable pattern; otherwise its message becomes the field's error and the field is
		 * marked invalid.
		 */
		@Override
		protected boolean doCheckState() {

			String value = getTextControl().getText();
			String errorMessage = ReportFileNamePatterns.validate(value, reportType);
			
			setErrorMessage(errorMessage);

			return errorMessage == null;

		}


	    /**
	     * Returns this field editor's text control.
	     * 
	     * @return the text control
	     */
	    @Override
	    public Text getTextControl() {
	        return super.getTextControl();
	    }
		
		
	}
	
	/**
	 * Copies the logo image preference into the REPORT_LOGO_IMAGE attribute of the project from
	 * IteProject.getCurrent, and ignores events when that returns null or when the key is not the
	 * logo key.
	 */
	private static final class LogoImagePreferenceListener implements IPropertyChangeListener {
		
		@Override
		public void propertyChange(PropertyChangeEvent event) {

			Project project = IteProject.getCurrent();
			
			if (project == null) {
				return;
			}
			
			if (!ExecutionPreferences.convertKey("preferences.execution.logoImage").equals(event.getProperty())) {
				return;
			}

			Object value = event.getNewValue();
			
			try {
				
				Attribute attribute = project.getProjectAttributeByName(ProjectAttributes.REPORT_LOGO_IMAGE);
				
				// A null or empty value removes the attribute instead of storing an empty string;
				// a non-empty value creates the attribute the first time and overwrites it
				// afterwards.
				if (value == null || value.toString().isEmpty()) {
					
					if (attribute != null) {
						attribute.delete();
					}
					
				} else {
					
					if (attribute == null) {
						attribute = project.createProjectAttribute(Attribute.Type.STRING, ProjectAttributes.REPORT_LOGO_IMAGE);
					}
					
					// The attribute receives the string returned by expand on the current
					// TessyProject, not the raw preference text.
					String path = TessyProject.getCurrent().expand(value.toString());
					
					attribute.setValue(path);
					
				}
				
			} catch (Exception e) {
				
				// Any exception from the lookup, delete, create, expand or setValue is logged
				// under the plugin id and goes no further, so the store's change notification
				// never sees it.
				IStatus status = new Status(
						IStatus.ERROR,
						"com.obbebex.tessy.ui.execution",
						String.format("Failed to update attribute \"%s\"", ProjectAttributes.REPORT_LOGO_IMAGE),
						e);
				
				Activator.getDefault().getLog().log(status);
				
			}
			
		}
		
	}
	
}
