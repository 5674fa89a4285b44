/*
 * Builds the test execution page: a radio group for how instrumentation settings are remembered,
 * four checkboxes, and a bounded number field for the test runs kept per test object. All editors
 * are bound to the Tessy store set in init and are loaded and saved by the inherited page.
 */
package com.obbebex.tessy.ui.preferences.pages;

import com.obbebex.tessy.ui.preferences.TessyPreferences;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class TestExecutionPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
	/***
	 * Default constructor.
	 */
	public TestExecutionPreferencePage()
	{
		super(GRID);
	}

	@Override
	protected void createFieldEditors()
	{
		Composite parent = getFieldEditorParent();

		// Each pair is a shown label and the value stored, so the key holds disabled,
		// lastExecution or perTestObject; the final true wraps the buttons in a bordered group.
		addField(new RadioGroupFieldEditor("execution.rememberInstrumentation".toString(), "Remember instrumentation settings", 1, new String[][] { { "Disabled", "disabled" }, { "Globally for all test objects", "lastExecution" }, { "Individually for each test object", "perTestObject" } }, parent, true));

		addField(new BooleanFieldEditor("execution.rememberCreateTestRun", "Remember \"Create New Test Run \" option", parent));
		addField(new BooleanFieldEditor("execution.rememberDefineBreakpoint", "Remember \"Define Breakpoint\" option", parent));
		addField(new BooleanFieldEditor("execution.checkSourceBeforeExecute", "Compare source file checksums before execution", parent));
		addField(new BooleanFieldEditor("execution.showConsoleOnError", "Show console on error", parent));

		IntegerFieldEditor maxTestRuns = new IntegerFieldEditor("execution.maxTestRunsPerTestObject", "Maximum number of test runs to keep per test object", parent, 3);
		Text textControl = maxTestRuns.getTextControl(parent);
		// The text control already exists at this point, so its grid data is copied and narrowed
		// to a fixed 30-pixel width hint that does not grab space.
		GridDataFactory.createFrom((GridData) textControl.getLayoutData()).hint(30, SWT.DEFAULT).grab(false, false).align(SWT.BEGINNING, SWT.BEGINNING).applyTo(textControl);
		// Values such as 0, or non-numeric text, make the page invalid and show an error. The
		// 3-character text limit set above already keeps input at or below 999.
		maxTestRuns.setValidRange(1, 999);
		addField(maxTestRuns);
	}

	@Override
	public void init(IWorkbench workbench)
	{
		setPreferenceStore(TessyPreferences.getInstance().getPreferenceStore());
	}
}
