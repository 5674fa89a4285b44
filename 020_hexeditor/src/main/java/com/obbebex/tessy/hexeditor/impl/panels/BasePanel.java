/*
 * Offers every Base in a read-only drop-down and asks the controler to change the base when the
 * user picks a different one. Position i in the combo stands for the base whose ordinal is i, so
 * the combo and editor.getBase() meet through ordinals.
 */
package com.obbebex.tessy.hexeditor.impl.panels;

import com.obbebex.tessy.hexeditor.impl.core.Base;
import com.obbebex.tessy.hexeditor.impl.core.HexEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class BasePanel extends AbstractHexPanel {

	private Combo combo;

	public BasePanel(Composite parent, int style, HexEditor editor) {
		super(parent, style, editor);
		setLayout();
		createLabel();
		createCombo();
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
		label.setText("Base:");
	}

	private void createCombo() {
		Base[] bases = Base.getAll();
		combo = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (Base base : bases) {
			// Each name goes in at its ordinal, so the listener's bases[index] lookup works only
			// while Base.getAll() returns the values in ordinal order.
			combo.add(base.name, base.ordinal());
		}
		combo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Choosing the entry that is already active does nothing, so changeBase runs only
				// on a real change.
				if (editor.getBase().ordinal() == combo.getSelectionIndex()) {
					return;
				}
				controler.changeBase(bases[(combo.getSelectionIndex())]);
			}
		});
	}

	@Override
	public void refresh() {
		// Selects the entry whose index equals the active base's ordinal.
		combo.select(editor.getBase().ordinal());
	}

}
