/*
 * Builds the test project preference page: a sort-order radio group and checkboxes for start-up,
 * view and backup behaviour. An archive-verification checkbox appears only when a JVM system
 * property enables it. Editors are bound to the Tessy store set in init and are loaded and saved
 * by the inherited page.
 */
package com.obbebex.tessy.ui.preferences.pages;

import com.obbebex.tessy.ui.preferences.TessyPreferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TestProjectPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	/***
	 * Default constructor.
	 */
	public TestProjectPreferencePage()
	{
		super(GRID);
	}

	@Override
	protected void createFieldEditors()
	{
		Composite parent = getFieldEditorParent();
		// None stores false and Alphabetical stores true, so the key can be read as a boolean.
		addField(new RadioGroupFieldEditor("project.sort".toString(), "Sort order", 1, new String[][] { { "None", Boolean.FALSE.toString() }, { "Alphabetical", Boolean.TRUE.toString() } }, parent, true));
		addField(new BooleanFieldEditor("project.showOverview", "Show overview perspective when Tessy starts", parent));
		addField(new BooleanFieldEditor("project.rememberViewerState", "Restore expanded and selected elements in views", parent));
		addField(new BooleanFieldEditor("project.showProblemsViewOnError", "Show problems view on error", parent));
		addField(new BooleanFieldEditor("project.autoResizeTestProjectColumns", "Automatically resize columns in Test Project View", parent));
		addField(new BooleanFieldEditor("project.showAssociatedView", "Show associated view when selecting an item in Test Project View", parent));
		addField(new BooleanFieldEditor("backup.includeTestResults", "Include result files in module backup", parent));
		// parseBoolean ignores case and the default is false, so the checkbox stays hidden unless
		// the property is true. While it is hidden, the page neither loads nor stores that key.
		if (Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.services.exporter.showVerifyBackup", "false")))
			addField(new BooleanFieldEditor("backup.enableVerifyModuleBackup", "Verify module archive files after creation", parent));
	}

	@Override
	public void init(IWorkbench workbench)
	{
		setPreferenceStore(TessyPreferences.getInstance().getPreferenceStore());
	}
}
