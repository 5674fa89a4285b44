/*
 * Inserts a block of bytes, all set to one value, into the editor's buffer through the controller.
 * createDialogArea builds a decimal amount field, a two-hex-digit initial value field prefilled
 * from Pref.DEFAULT_VALUE, and three radio buttons that carry an insertion offset under
 * "INSERTION_INDEX". okPressed parses both fields, rounds the amount up and the offset down to
 * multiples of the length of editor.getBase(), then calls controler.insert and closes.
 */
package com.obbebex.tessy.hexeditor.impl.dialogs;

import com.obbebex.tessy.hexeditor.impl.core.HexEditor;
import com.obbebex.tessy.hexeditor.impl.core.Pref;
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

public class InsertDialog extends AbstractDialog {
	
	private Text txtAmount;
	private Text txtInitialValue;
	private Button[] btnPosition;
	
	public InsertDialog (Shell parent, HexEditor editor) {
		super (parent, editor);
	}

	public void create() {
		super.create();
		setTitle ("Insert Data");
		setMessage ("Please specify amount, position, and initial value of the new data.", IMessageProvider.INFORMATION);
	}

	protected Point getInitialSize() {
		return new Point (300, 280);
	}

	protected Control createDialogArea(Composite parent) {
		Composite top = new Composite (parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		top.setLayout (layout);
		GridData layoutData = new GridData (GridData.FILL, GridData.FILL, true, true);
		top.setLayoutData (layoutData);
		
		new Label (top, SWT.NONE).setText ("Amount:");
		
		txtAmount = new Text (top, SWT.BORDER);
		// Nine decimal digits stay within int range, so parseInt here fails only on empty or
		// non-numeric text.
		txtAmount.setTextLimit (9);
		// Cancels every keystroke that is neither a decimal digit nor a control character such as
		// backspace.
		txtAmount.addKeyListener (new KeyAdapter () {
			public void keyPressed (KeyEvent e) {
				char c = e.character;
				if (Character.isISOControl (c)) {
					return;
				}
				if (c >= '0' && c <= '9') {
					return;
				}
				e.doit = false;
			}
		});
		txtAmount.setText ("1");
		layoutData = new GridData();
		layoutData.widthHint = 60;
		txtAmount.setLayoutData (layoutData);
		txtAmount.setFocus();
		txtAmount.setSelection (0, 1);

		new Label (top, SWT.NONE).setText ("Byte(s)");
		
		new Label (top, SWT.NONE).setText ("Initial value:");
		
		txtInitialValue = new Text (top, SWT.BORDER);
		// Two hex characters hold one byte value.
		txtInitialValue.setTextLimit (2);
		layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		txtInitialValue.setLayoutData (layoutData);
		// Same filter as the amount field, but it accepts the characters Util.isHexDigit approves.
		txtInitialValue.addKeyListener (new KeyAdapter () {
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
		txtInitialValue.setText (Util.getHexString (Pref.DEFAULT_VALUE));
		
		Label separator = new Label (top, SWT.HORIZONTAL | SWT.SEPARATOR);
		layoutData = new GridData (GridData.FILL, -1, true, false);
		layoutData.horizontalSpan = 3;
		separator.setLayoutData (layoutData);
		
		btnPosition = new Button[3];
		String[] btnLabels = {"Insert at the beginning", "Insert at the end", "Insert at cursor position"};
		// Captured when the dialog is built, so "end" is the buffer size and "cursor" is the
		// selection index at that moment.
		int[] insertionIndices = {0, buffer.size(), table.getSelectionIndex()};
		
		for (int i = 0; i < btnPosition.length; ++ i) {
			Button btn = new Button (top, SWT.RADIO);
			btn.setText (btnLabels[i]);
			btn.setData ("INSERTION_INDEX", insertionIndices[i]);
			layoutData = new GridData();
			layoutData.horizontalSpan = 3;
			btn.setLayoutData (layoutData);
			btnPosition[i] = btn;
		}
		// Preselecting the first button means getInsertionIndex finds a selection.
		btnPosition[0].setSelection (true);

		return parent;
	}

	private int getInsertionIndex() {
		for (Button btn : btnPosition) {
			if (btn.getSelection()) {
				return (int) btn.getData ("INSERTION_INDEX");
			}
		}
		throw new RuntimeException ("Invalid state: No button selected.");
	}

	protected void okPressed () {
		
		int amount;
		byte initialValue;
		
		// A NumberFormatException from either field shows the error and returns before
		// super.okPressed, which leaves the dialog open for correction.
		try {
			amount = Integer.parseInt (txtAmount.getText ());
			initialValue = Util.getByte (txtInitialValue.getText ());
		}
		catch (NumberFormatException e) {
			MessageDialog.openError (getShell(), "Error", "Please enter a valid number");
			return;
		}
		
		// Rounds the amount up to a multiple of the base length; with length 16, 5 becomes 16, 32
		// stays 32 and 0 stays 0.
		int rest = amount % editor.getBase().length;
		if (rest != 0) {
			amount += editor.getBase().length - rest;
		}
		
		int insertionIndex = getInsertionIndex();
		// Rounds the offset down; with length 16 and "Insert at the end" on a 100-byte buffer, 100
		// - 4 gives 96.
		insertionIndex -= insertionIndex % editor.getBase().length;
		
		controler.insert (insertionIndex, amount, initialValue);
		
		super.okPressed();
	}
}
