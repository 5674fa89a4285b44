/*
 * Builds the test interface preference page: a sort-order radio group, checkboxes for how
 * interface sections, names, types and defines are shown, and one for value checking. All editors
 * write to the Tessy store bound in init and are loaded and saved by the inherited page.
 */
package com.obbebex.tessy.ui.preferences.pages;

import com.obbebex.tessy.ui.preferences.TessyPreferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TestInterfacePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	/***
	 * Default constructor.
	 */
	public TestInterfacePreferencePage()
	{
		super(GRID);
	}

	@Override
	protected void createFieldEditors()
	{
		Composite parent = getFieldEditorParent();
		// The two choices store the strings false and true, so the key reads like a boolean: None
		// maps to false and Alphabetical to true.
		addField(new RadioGroupFieldEditor("interface.sort".toString(), "Sort order", 1, new String[][] { { "None", Boolean.FALSE.toString() }, { "Alphabetical", Boolean.TRUE.toString() } }, parent, true));
		addField(new BooleanFieldEditor("interface.hideEmptySections", "Hide empty sections", parent));
		addField(new BooleanFieldEditor("interface.hideTypeNames", "Hide type names", parent));
		addField(new BooleanFieldEditor("interface.oneSectionForGlobalsAndExternals", "One section for global and external variables", parent));
		addField(new BooleanFieldEditor("interface.expandAll", "Expand all", parent));
		addField(new BooleanFieldEditor("interface.showAliasNames", "Show alias names", parent));
		addField(new BooleanFieldEditor("interface.showAvailableTypesForTestObjects", "Show available types for test objects", parent));
		addField(new BooleanFieldEditor("interface.showDefinesForTestObjects", "Show defines for test objects", parent));
		addField(new BooleanFieldEditor("interface.showUnusedStructNames", "Show unused struct names", parent));
		addField(new BooleanFieldEditor("interface.showAsapUnit", "Show ASAP unit", parent));
		// This key uses a tdb prefix, unlike the interface keys; other code that reads it must use
		// the same name.
		addField(new BooleanFieldEditor("tdb.enableValueChecking", "Enable value checking and conversion", parent));
	}

	@Override
	public void init(IWorkbench workbench)
	{
		setPreferenceStore(TessyPreferences.getInstance().getPreferenceStore());
	}
}
