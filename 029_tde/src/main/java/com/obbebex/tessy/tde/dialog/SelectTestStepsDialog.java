/*
 * Lets the user choose which test steps an action applies to, from three radio options, and keeps
 * the choice in the dialog settings. applyDialogSettings reads the stored enum name and checks the
 * matching radio button. okPressed turns the checked button back into a DialogSelection, and
 * saveDialogSettings stores that name. Callers read the result through getSelection, which falls
 * back to all test steps of all test cases while no selection is set.
 */
package com.obbebex.tessy.tde.dialog;

import com.obbebex.ui.commons.ColorDescriptor;
import com.obbebex.ui.commons.dialog.PersistableDialog;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SelectTestStepsDialog extends PersistableDialog {

	/**
	 * Settings key under which the selected constant's name is stored.
	 */
	private static final String KEY_SELECTION = "selection"; //$NON-NLS-1$

	/**
	 * Each constant carries the label shown on its radio button.
	 */
	public static enum DialogSelection {

		ALL_TESTSTEPS_OF_ALL_TESTCASES("All Test Steps of All Test Cases"), //$NON-NLS-1$
		ALL_TESTSTEPS_OF_SELECTED_TESTCASE("All Test Steps of Selected Test Case"), //$NON-NLS-1$
		FIRST_TESTSTEP_OF_ALL_TESTCASES("First Test Step of All Test Cases"); //$NON-NLS-1$

		private final String label;

		private DialogSelection(final String label) {
			this.label = label;
		}

		/**
		 * Private, but the enclosing dialog can still call it when labelling the buttons.
		 */
		private String getLabel() {
			return label;
		}

	}

	private final String                            title;
	private Button                                  allTestStepsOfAllTestCasesButton;
	private Button                                  allTestStepsOfCurrentTestCaseButton;
	private Button                                  firstTestStepOfAllTestCasesButton;
	private DialogSelection                         selection;

	public SelectTestStepsDialog(final Shell parentShell) {
		this( parentShell, null );
	}

	public SelectTestStepsDialog(final Shell parentShell, final String title) {
		super( parentShell );

		// A null title falls back to the default window title.
		this.title = title == null ? "Select Test Steps" : title; //$NON-NLS-1$
	}

	@Override
	protected void configureShell(final Shell newShell) {
		super.configureShell( newShell );

		newShell.setText( title );
	}

	@Override
	protected Point getDefaultSize() {
		return new Point( 400, 150 );
	}

	@Override
	protected void applyDialogSettings(final IDialogSettings settings) {
		// A missing key selects the first option; a stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		final String selectionString = settings.get( KEY_SELECTION );
		if( selectionString == null ) {
			selection = DialogSelection.ALL_TESTSTEPS_OF_ALL_TESTCASES;
		} else {
			selection = DialogSelection.valueOf( selectionString );
		}
		// Sets the radio buttons' checked state, so this must run after createDialogArea has
		// created them.
		switch( selection ) {
			case ALL_TESTSTEPS_OF_ALL_TESTCASES:
				allTestStepsOfAllTestCasesButton.setSelection( true );
				break;
			case ALL_TESTSTEPS_OF_SELECTED_TESTCASE:
				allTestStepsOfCurrentTestCaseButton.setSelection( true );
				break;
			case FIRST_TESTSTEP_OF_ALL_TESTCASES:
				firstTestStepOfAllTestCasesButton.setSelection( true );
				break;
			default:
				allTestStepsOfAllTestCasesButton.setSelection( true );
				break;
		}
	}

	@Override
	protected void saveDialogSettings(final IDialogSettings settings) {
		// Writes the name() form that applyDialogSettings reads back with valueOf, for example
		// "FIRST_TESTSTEP_OF_ALL_TESTCASES".
		settings.put( KEY_SELECTION, selection.name() );
	}

	@Override
	protected Control createButtonBar(final Composite parent) {
		final Control buttonBar = super.createButtonBar( parent );
		buttonBar.setBackground(ColorDescriptor.WHITE.getColor());
		parent.setBackground(ColorDescriptor.WHITE.getColor());
		return buttonBar;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		parent.setLayoutData( new GridData( GridData.FILL_BOTH ) );

		final Composite body = new Composite( parent, SWT.NONE );
		body.setLayout( new GridLayout() );
		body.setLayoutData( new GridData( GridData.FILL_BOTH ) );
		body.setBackground(ColorDescriptor.WHITE.getColor());
		{
			// SWT radio buttons that share one parent composite are mutually exclusive, so at most
			// one of these three is checked.
			allTestStepsOfAllTestCasesButton = new Button( body, SWT.RADIO );
			allTestStepsOfAllTestCasesButton.setText( DialogSelection.ALL_TESTSTEPS_OF_ALL_TESTCASES.getLabel() );
			allTestStepsOfAllTestCasesButton.setBackground(ColorDescriptor.WHITE.getColor());
			allTestStepsOfCurrentTestCaseButton = new Button( body, SWT.RADIO );
			allTestStepsOfCurrentTestCaseButton.setText( DialogSelection.ALL_TESTSTEPS_OF_SELECTED_TESTCASE.getLabel() );
			allTestStepsOfCurrentTestCaseButton.setBackground(ColorDescriptor.WHITE.getColor());
			firstTestStepOfAllTestCasesButton = new Button( body, SWT.RADIO );
			firstTestStepOfAllTestCasesButton.setText( DialogSelection.FIRST_TESTSTEP_OF_ALL_TESTCASES.getLabel() );
			firstTestStepOfAllTestCasesButton.setBackground(ColorDescriptor.WHITE.getColor());
		}

		return parent;
	}

	@Override
	protected void okPressed() {
		// Buttons are tested in enum order; if no button is checked, the first option is used.
		if( allTestStepsOfAllTestCasesButton.getSelection() ) {
			selection = DialogSelection.ALL_TESTSTEPS_OF_ALL_TESTCASES;
		} else if( allTestStepsOfCurrentTestCaseButton.getSelection() ) {
			selection = DialogSelection.ALL_TESTSTEPS_OF_SELECTED_TESTCASE;
		} else if( firstTestStepOfAllTestCasesButton.getSelection() ) {
			selection = DialogSelection.FIRST_TESTSTEP_OF_ALL_TESTCASES;
		} else {
			selection = DialogSelection.ALL_TESTSTEPS_OF_ALL_TESTCASES;
		}

		super.okPressed();
	}

	public DialogSelection getSelection() {
		// Covers calls made before any selection was set.
		return selection == null ? DialogSelection.ALL_TESTSTEPS_OF_ALL_TESTCASES : selection;
	}

}
