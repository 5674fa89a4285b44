/*
 * Shows the buffer's length in a short numeric field, and editing it resizes the buffer through
 * the controler. A smaller value asks before deleting bytes. A larger one appends default-valued
 * bytes, up to Pref.MAX_SIZE. Escape restores the shown size, and Enter or leaving the field
 * applies the change. The key filter together with the four-character limit keeps input to digits,
 * so at most 9999 can be typed.
 */
package com.obbebex.tessy.hexeditor.impl.panels;

import com.obbebex.tessy.hexeditor.impl.core.HexEditor;
import com.obbebex.tessy.hexeditor.impl.core.Pref;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SizePanel extends AbstractHexPanel {

	private Text txtSize;

	public SizePanel(Composite parent, int style, HexEditor editor) {
		super(parent, style, editor);
		setLayout();
		createLabel();
		createText();
		refresh();
	}

	private void setLayout() {
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		setLayout(layout);
	}

	private void createLabel() {
		Label label = new Label(this, SWT.NONE);
		label.setText("Size:");
	}

	private void createText() {
		txtSize = new Text(this, SWT.BORDER);
		// Four characters cap any typed value at 9999.
		txtSize.setTextLimit(4);
		GridData layoutData = new GridData();
		layoutData.widthHint = 25;
		txtSize.setLayoutData(layoutData);
		txtSize.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				char c = e.character;
				if (c == SWT.ESC) {
					refresh();
					txtSize.selectAll();
					return;
				}
				// Here focus moves to the base panel before the explicit save, so the focusLost
				// handler calls saveChanges first and this call comes second.
				if (c == SWT.CR || c == 16777277) {
					editor.getBasePanel().setFocus();
					saveChanges();
					return;
				}
				// The digit characters 0 to 9 pass, as do control keys for editing, moving and the
				// clipboard. Any other character is vetoed below; the text is at most four characters long.
				if ((c >= 48 && c <= 57) || Character.isISOControl(c)) {
					return;
				}
				e.doit = false;
				return;
			}
		});
		txtSize.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				txtSize.selectAll();
			}

			public void focusLost(FocusEvent e) {
				saveChanges();
			}
		});
	}

	@Override
	public void refresh() {
		txtSize.setText(buffer.size() + "");
	}

	/**
	 * Example with a buffer of 10 bytes: typing 7 asks "Delete 3 Byte(s)?" and on confirming calls
	 * delete(7), while typing 12 calls append(2, Pref.DEFAULT_VALUE), provided 12 is within
	 * Pref.MAX_SIZE.
	 */
	private void saveChanges() {
		int newSize;
		try {
			newSize = Integer.parseInt(txtSize.getText());
		} catch (NumberFormatException e) {
			// An emptied field, or one with pasted text that is not a number, shows the current
			// size again.
			refresh();
			return;
		}
		if (newSize == buffer.size()) {
			return;
		}
		if (newSize < buffer.size()) {
			String msg = "Delete " + (buffer.size() - newSize) + " Byte(s)?";
			boolean doit = MessageDialog.openConfirm(getShell(), "Confirm deletion", msg);
			if (doit) {
				// delete is given the new length, while the message shows how many bytes go.
				controler.delete(newSize);
			} else {
				// Cancelling puts the current size back into the field so the shown value stays
				// true.
				refresh();
			}
			return;
		}
		// newSize > size:
		if (newSize > Pref.MAX_SIZE) {
			editor.maxSizeExceeded();
			refresh();
			return;
		}
		// Only the difference is appended, and each new byte gets Pref.DEFAULT_VALUE.
		controler.append(newSize - buffer.size(), Pref.DEFAULT_VALUE);
	}

}
