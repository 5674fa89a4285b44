/*
 * A modal dialog for editing multi-line text. The constructor stores a title and a starting value,
 * and createDialogArea shows that value in a scrolling text box. okPressed copies the edited text
 * into value before the dialog closes. So getValue returns the edited text after OK, and the
 * starting value after cancel or close.
 */
package com.obbebex.tessy.application.dialog;

import com.obbebex.ui.commons.dialog.PersistableDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MultiLineInputDialog extends PersistableDialog {

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	// ///////////////////////////////////////////////////////////////////////////////////////////
	private final String title;
	/**
	 * Only exists from createDialogArea until the dialog closes; after that the result is read
	 * through value.
	 */
	private Text text;
	private String value;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public MultiLineInputDialog(Shell parentShell, String title,
			String initialValue) {
		super(parentShell);

		this.title = title;
		this.value = initialValue;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Overridden Operations
	// ///////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// A null title gives the shell an empty caption instead of passing null on.
		newShell.setText(title == null ? "" : title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		text = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL);
		text.setLayoutData(new GridData(GridData.FILL_BOTH));

		// A null starting value leaves the box empty, and getValue keeps returning null unless OK
		// is pressed.
		if (value != null) {
			text.setText(value);
		}

		return parent;
	}

	@Override
	protected void okPressed() {
		// This read has to come before super.okPressed, because closing the dialog disposes the
		// text widget.
		value = text.getText();
		super.okPressed();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Operations
	// ///////////////////////////////////////////////////////////////////////////////////////////
	public String getValue() {
		return value;
	}

} // MultiLineInputDialog
