/*
 * Shows the editor's address in a labelled text field and hands edited text to the controler.
 * Enter saves and moves focus on to the size panel. Escape reloads the stored address and drops
 * what was typed. Leaving the field also saves. The text is not checked here; whatever was typed
 * goes to changeAddress as it stands.
 */
package com.obbebex.tessy.hexeditor.impl.panels;

import com.obbebex.tessy.hexeditor.impl.core.HexEditor;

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

public class AddressPanel extends AbstractHexPanel {

	private Text txtAddress;

	/**
	 * refresh has to run last, because it writes into txtAddress, which createText has only just
	 * made.
	 */
	public AddressPanel(Composite parent, int style, HexEditor editor) {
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
		label.setText("Address:");
	}

	private void createText() {
		txtAddress = new Text(this, SWT.BORDER);
		GridData layoutData = new GridData();
		layoutData.widthHint = 100;
		txtAddress.setLayoutData(layoutData);
		txtAddress.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				char c = e.character;
				// Escape reloads the editor's address and selects it, so the next keystroke
				// replaces the whole value.
				if (c == SWT.ESC) {
					refresh();
					txtAddress.selectAll();
					return;
				}
				// Enter or key code 16777277 saves and then moves focus to the size panel. Moving
				// focus also fires focusLost here, which calls saveChanges a second time.
				if (c == SWT.CR || c == 16777277) {
					saveChanges();
					editor.getSizePanel().setFocus();
					return;
				}
			}
		});
		txtAddress.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				txtAddress.selectAll();
			}

			public void focusLost(FocusEvent e) {
				saveChanges();
			}
		});
	}

	@Override
	public void refresh() {
		txtAddress.setText(editor.getAddress());
	}

	/**
	 * Comparing with the editor's address means that focus passing through an unedited field never
	 * calls the controler.
	 */
	private void saveChanges() {
		String newAddress = txtAddress.getText();
		if (editor.getAddress().equals(newAddress)) {
			return;
		}
		controler.changeAddress(newAddress);
	}

}
