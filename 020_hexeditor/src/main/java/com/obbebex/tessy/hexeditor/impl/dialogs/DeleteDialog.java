/*
 * Collects a byte count and a start position, then removes that range from the editor's buffer
 * through the controller. createDialogArea builds the amount field, three radio buttons that each
 * carry a start offset under the "INDEX" key, and a checkbox that switches to deleting everything
 * from the cursor. okPressed reads those widgets, aligns the start and the count to the length of
 * editor.getBase(), limits the range to the buffer, and calls controler.delete before closing.
 */
package com.obbebex.tessy.hexeditor.impl.dialogs;

import com.obbebex.tessy.hexeditor.impl.core.HexEditor;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeleteDialog extends AbstractDialog {
	
	private Text txtAmount;
	private Button[] btnPosition;
	private Button btnDeleteAllFromCursor;
	
	public DeleteDialog (Shell parent, HexEditor editor) {
		super (parent, editor);
	}

	public void create() {
		super.create();
		setTitle ("Delete Data");
		setMessage ("Please specify amount and position of the data you wish to delete.", IMessageProvider.INFORMATION);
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
		
		Label lblAmount = new Label (top, SWT.NONE);
		lblAmount.setText ("Amount:");
		
		txtAmount = new Text (top, SWT.BORDER);
		// Nine decimal digits reach at most 999999999, so a typed value always fits in an int.
		txtAmount.setTextLimit (9);
		// Cancels, through doit, every keystroke that is neither a decimal digit nor a control
		// character such as backspace.
		txtAmount.addKeyListener (new KeyAdapter () {
			public void keyPressed(KeyEvent e) {
				char c = e.character;
				if (Character.isISOControl(c)) {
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
		// Selecting the prefilled "1" lets the first typed digit replace it.
		txtAmount.setSelection (0, 1);
		

		Label lblByte = new Label (top, SWT.NONE);
		lblByte.setText ("Byte(s)");
		
		Label separator = new Label (top, SWT.HORIZONTAL | SWT.SEPARATOR);
		layoutData = new GridData (GridData.FILL, -1, true, false);
		layoutData.horizontalSpan = 3;
		separator.setLayoutData (layoutData);
		
		btnPosition = new Button[3];
		String[] btnLabels = {"Delete from beginning", "Delete from end", "Delete from cursor position"};
		// These offsets are fixed when the dialog is built, so they use the buffer size and cursor
		// position at that moment.
		int[] insertionIndices = {0, buffer.size(), table.getSelectionIndex()};
		
		for (int i = 0; i < btnPosition.length; ++ i) {
			Button btn = new Button (top, SWT.RADIO);
			btn.setText (btnLabels[i]);
			btn.setData ("INDEX", insertionIndices[i]);
			layoutData = new GridData();
			layoutData.horizontalSpan = 3;
			btn.setLayoutData (layoutData);
			btnPosition[i] = btn;
		}
		// Preselecting one radio button means getIndex finds a selection.
		btnPosition[0].setSelection (true);
		
		separator = new Label (top, SWT.HORIZONTAL | SWT.SEPARATOR);
		layoutData = new GridData (GridData.FILL, -1, true, false);
		layoutData.horizontalSpan = 3;
		separator.setLayoutData (layoutData);
		
		btnDeleteAllFromCursor = new Button (top, SWT.CHECK);
		btnDeleteAllFromCursor.setText ("Delete all from cursor position");
		layoutData = new GridData();
		layoutData.horizontalSpan = 3;
		btnDeleteAllFromCursor.setLayoutData (layoutData);
		// When checked, the amount and position widgets are disabled, because okPressed ignores
		// them on that path.
		btnDeleteAllFromCursor.addSelectionListener (new SelectionAdapter() {
			public void widgetSelected (SelectionEvent e) {
				enableTextAndRadioButtons (! btnDeleteAllFromCursor.getSelection());
			}
		});
		
		
		return parent;
	}

	private void enableTextAndRadioButtons(boolean enable) {
		txtAmount.setEnabled (enable);
		for (Button btn : btnPosition) {
			btn.setEnabled (enable);
		}
	}

	/**
	 * Returns the offset stored on the selected radio button; the exception is reached only if no
	 * button is selected.
	 */
	private int getIndex() {
		for (Button btn : btnPosition) {
			if (btn.getSelection()) {
				return (int) btn.getData ("INDEX");
			}
		}
		throw new RuntimeException ("Invalid state: No button selected.");
	}

	protected void okPressed () {
		
		int index;
		int amount;
		
		// Example with a base length of 4, cursor at 10 and buffer size 20: index becomes 10 - 2 =
		// 8 and amount 12, covering the rest of the buffer.
		if (btnDeleteAllFromCursor.getSelection()) {
			index = table.getSelectionIndex();
			index -= index % editor.getBase().length;
			amount = buffer.size() - index;
		}
		else {
			index = getIndex();
			index -= index % editor.getBase().length;
			
			try {
				// Empty or non-numeric text fails here; the error box is shown, and returning
				// before super.okPressed keeps the dialog open.
				amount = Integer.parseInt (txtAmount.getText ());
			}
			catch (NumberFormatException e) {
				MessageDialog.openError (getShell(), "Error", "Please enter a valid number");
				return;
			}
			
			// Rounds the amount up to a multiple of the base length; with length 4, an amount of 5
			// gives rest 1 and becomes 8.
			int rest = amount % editor.getBase().length;
			if (rest != 0) {
				amount += editor.getBase().length - rest;
			}
			
			// "Delete from end" starts the deletion so that it covers the last bytes of the buffer.
			if (btnPosition[1].getSelection()) {
				// Example: size 10 and amount 8 give index 2; an amount larger than the size
				// starts at 0, and the check below cuts it to 10.
				index = Math.max (0, buffer.size() - amount);
			}
			
			// Clamps the amount so the deletion never runs past the end.
			if (index + amount > buffer.size()) {
				// Example: index 16 and amount 8 in a 20-byte buffer leave amount 4.
				amount = buffer.size() - index;
			}
		}
		
		controler.delete (index, amount);
		
		super.okPressed();
	}
}
