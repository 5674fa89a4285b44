/*
 * Shows the byte under the table selection as offset, hex, decimal, octal, binary and character.
 * The top row has three columns: an "Offset:" caption, the offset label, and a nested ten-column
 * composite holding five caption and value pairs. The constructor does not call refresh, so the
 * value labels stay empty until someone refreshes the panel. refresh reads the selection index
 * from the editor's table and uses it directly as a byte index into the shared buffer.
 */
package com.obbebex.tessy.hexeditor.impl.panels;

import com.obbebex.tessy.hexeditor.impl.core.HexEditor;
import com.obbebex.tessy.hexeditor.impl.core.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class StatusPanel extends AbstractHexPanel {

	private Label lblOffset;

	private Label lblHexValue;

	private Label lblDecValue;

	private Label lblOctValue;

	private Label lblBinValue;

	private Label lblCharValue;

	public StatusPanel(Composite parent, int style, HexEditor editor) {
		super(parent, style, editor);
		setLayout();
		createLabels();
	}

	private void setLayout() {
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 0;
		setLayout(layout);
		// Fills the parent horizontally so the status row runs the full width.
		GridData layoutData = new GridData(SWT.FILL, SWT.DEFAULT, true, false);
		setLayoutData(layoutData);
	}

	private void createLabels() {
		addLabel(this, "Offset:");
		this.lblOffset = new Label(this, SWT.NONE);
		GridData layoutData = new GridData();
		layoutData.widthHint = 70;
		lblOffset.setLayoutData(layoutData);
		lblOffset.setAlignment(SWT.LEFT);

		Composite cmpValue = new Composite(this, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Ten columns hold five caption and value pairs in one row: HEX, DEC, OCT, BIN and Char.
		layout.numColumns = 10;
		cmpValue.setLayout(layout);
		layoutData = new GridData(SWT.FILL, SWT.DEFAULT, false, false);
		cmpValue.setLayoutData(layoutData);
		addLabel(cmpValue, "|   HEX:");
		lblHexValue = new Label(cmpValue, SWT.NONE);
		layoutData = new GridData();
		// Fixed width hints keep the columns from shifting as value texts change length.
		layoutData.widthHint = 60;
		lblHexValue.setLayoutData(layoutData);
		lblHexValue.setAlignment(SWT.LEFT);
		addLabel(cmpValue, "|   DEC:");
		lblDecValue = new Label(cmpValue, SWT.NONE);
		layoutData = new GridData();
		layoutData.widthHint = 60;
		lblDecValue.setLayoutData(layoutData);
		lblDecValue.setAlignment(SWT.LEFT);
		addLabel(cmpValue, "|   OCT:");
		lblOctValue = new Label(cmpValue, SWT.NONE);
		layoutData = new GridData();
		layoutData.widthHint = 60;
		lblOctValue.setLayoutData(layoutData);
		lblOctValue.setAlignment(SWT.LEFT);
		addLabel(cmpValue, "|   BIN:");
		lblBinValue = new Label(cmpValue, SWT.NONE);
		layoutData = new GridData();
		layoutData.widthHint = 60;
		lblBinValue.setLayoutData(layoutData);
		lblBinValue.setAlignment(SWT.LEFT);
		addLabel(cmpValue, "|   Char:");
		lblCharValue = new Label(cmpValue, SWT.NONE);
		layoutData = new GridData();
		layoutData.widthHint = 20;
		lblCharValue.setLayoutData(layoutData);
		lblCharValue.setAlignment(SWT.LEFT);
	}

	private void addLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
	}

	@Override
	public void refresh() {
		// The table's selected row is taken as the byte offset, so each row must match one buffer
		// byte.
		int selection = editor.getTable().getSelectionIndex();
		// No selection (-1), or a row past the end of the buffer, leaves every label showing its
		// previous text.
		if (selection >= 0 && selection < buffer.size()) {
			byte b = buffer.getByte(selection);
			int value = b;
			// Java bytes are signed, so adding 256 gives the unsigned value: 0xF0 reads as -16 and
			// becomes 240.
			if (value < 0) {
				value += 256;
			}
			String offset = Util.getOffsetString(selection);
			String hex = "0x" + Util.getHexString(b);
			String dec = value + "";
			// A leading 0 marks octal: 240 gives "0360", and 8 gives "010".
			String oct = "0" + Integer.toOctalString(value).toUpperCase();
			// The binary text has no padding: 5 shows as "101", not "00000101".
			String bin = Integer.toBinaryString(value);
			String cha = Util.getAsciiString(b);
			lblOffset.setText(offset);
			lblHexValue.setText(hex);
			lblDecValue.setText(dec);
			lblOctValue.setText(oct);
			lblBinValue.setText(bin);
			lblCharValue.setText(cha);
		}
	}

}
