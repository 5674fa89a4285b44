/*
 * Moves the table's selection to an offset typed in hex, either absolute or forward or backward
 * from the current selection. createDialogArea prefills the field with the current selection index
 * in hex and builds three radio buttons whose order encodes the mode. okPressed parses the text,
 * turns the selected button's position into a mode, computes the target and passes it to
 * table.select before closing.
 */
package com.obbebex.tessy.hexeditor.impl.dialogs;

import com.obbebex.tessy.hexeditor.impl.core.HexEditor;
import com.obbebex.tessy.hexeditor.impl.core.Util;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class GotoDialog extends AbstractDialog {
	
	private Text txtOffset;
	private Button[] radioButtons;

	public GotoDialog (Shell parent, HexEditor editor) {
		super (parent, editor);
	}

	public void create() {
		super.create();
		setTitle ("Goto offset");
		setMessage ("Please specify the absolute or relative offset you wish to go to.", IMessageProvider.INFORMATION);
	}

	protected Point getInitialSize() {
		return new Point (300, 260);
	}

	protected Control createDialogArea(Composite parent) {
		Composite top = new Composite (parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		top.setLayout (layout);
		GridData layoutData = new GridData (GridData.FILL, GridData.FILL, true, true);
		top.setLayoutData (layoutData);
		
		new Label (top, SWT.NONE).setText ("Offset:");
		
		txtOffset = new Text (top, SWT.BORDER);
		// Eight hex digits can exceed Integer.MAX_VALUE, for example 80000000; parseInt in
		// okPressed then throws and the error box is shown.
		txtOffset.setTextLimit (8);
		// Accepts only characters that Util.isHexDigit approves and control characters such as
		// backspace; other keystrokes are cancelled.
		txtOffset.addKeyListener (new KeyAdapter () {
			public void keyPressed (KeyEvent e) {
				char c = e.character;
				if (Character.isISOControl (c)) {
					return;
				}
				if (Util.isHexDigit (c)) {
					return;
				}
				e.doit = false;
			}
		});
		// With Absolute mode and the text unchanged, OK selects the current position again;
		// selecting the whole text lets typing replace it.
		txtOffset.setText (Integer.toHexString (table.getSelectionIndex()));
		layoutData = new GridData();
		layoutData.widthHint = 50;
		txtOffset.setLayoutData (layoutData);
		txtOffset.setFocus();
		txtOffset.setSelection (0, txtOffset.getText().length());
		
		Label separator = new Label (top, SWT.HORIZONTAL | SWT.SEPARATOR);
		layoutData = new GridData (GridData.FILL, -1, true, false);
		layoutData.horizontalSpan = 2;
		separator.setLayoutData (layoutData);
		
		radioButtons = new Button[3];
		String[] btnLabels = {"Absolute", "Forward, relative to cursor position", "Backward, relative to cursor position"};
		
		for (int i = 0; i < radioButtons.length; ++ i) {
			Button btn = new Button (top, SWT.RADIO);
			btn.setText (btnLabels[i]);
			layoutData = new GridData();
			layoutData.horizontalSpan = 2;
			btn.setLayoutData (layoutData);
			radioButtons[i] = btn;
		}
		radioButtons[0].setSelection (true);
		
		return parent;
	}

	protected void okPressed () {
		int offset;
		try {
			offset = Integer.parseInt (txtOffset.getText(), 16);
		}
		catch (NumberFormatException e) {
			MessageDialog.openError (getShell(), "Error", "Please enter a valid number");
			return;
		}
		
		int mode = 0;
		// mode ends as the index of the selected radio button, because break skips the final
		// increment; with nothing selected it would reach 3 and selectionIndex would stay 0.
		for (int i = 0; i < radioButtons.length; ++ i, ++ mode) {
			if (radioButtons[i].getSelection()) {
				break;
			}
		}
		
		int selectionIndex = 0;
		// Example: cursor at 0x20 and text "10" give 0x10 for Absolute, 0x30 for Forward and 0x10
		// for Backward; no rounding to the base length happens here.
		switch (mode) {
		case 0: // Absolute
			selectionIndex = offset;
			break;
		case 1: // Forward, relative to cursor position
			selectionIndex = table.getSelectionIndex() + offset;
			break;
		case 2: // Backward, relative to cursor position
			selectionIndex = table.getSelectionIndex() - offset;
			break;
		}
		
		// The value is passed on unchanged, so a backward offset larger than the cursor position
		// gives a negative index.
		table.select (selectionIndex);
		
		super.okPressed();
	}
}
