/*
 * Builds a preference page with two checkboxes that control whether imported test data values and
 * values in TDE are converted to the allowed range. The workbench binds the page to the shared
 * Tessy store in init, and GRID mode lines the checkboxes up in one column.
 */
package com.obbebex.tessy.ui.preferences.pages;

import com.obbebex.tessy.ui.preferences.TessyPreferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TestDataPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	public TestDataPreferencePage()
	{
		super(GRID);
	}

	@Override
	public void init(IWorkbench workbench)
	{
		setPreferenceStore(TessyPreferences.getInstance().getPreferenceStore());
	}

	@Override
	protected void createFieldEditors()
	{
		Composite parent = getFieldEditorParent();

		addField(new BooleanFieldEditor("testdata.convertImportValues", "Convert imported values to allowed range", parent));
		addField(new BooleanFieldEditor("testdata.convertTdeValues", "Convert values in TDE to allowed range", parent));
	}
}
