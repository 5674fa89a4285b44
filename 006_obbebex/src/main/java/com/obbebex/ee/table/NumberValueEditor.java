/*
 * Text editor for NumberProperty cells; editing starts on a double click, and the committed text
 * is checked with NumberProperty.parseLong. The constructor swaps the stock delegate for the
 * nested one, so Enter and stopCellEditing both run that check. Invalid text triggers
 * look-and-feel error feedback and keeps the editor open. As an ancestor listener, it focuses the
 * field and selects its text once the table shows it.
 */
package com.obbebex.ee.table;

import com.obbebex.ee.property.NumberProperty;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class NumberValueEditor extends DefaultCellEditor
implements AncestorListener {

	public NumberValueEditor() {
		super(new JTextField());
		final JTextField textField = (JTextField) editorComponent;
		// The old delegate must be unhooked first; otherwise Enter would also reach it and stop
		// editing without validation.
		textField.removeActionListener(delegate);
		delegate = new EditorDelegate();
		clickCountToStart = 2;
		textField.addActionListener(delegate);
		textField.addAncestorListener(this);
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table,
			final Object value, final boolean isSelected, final int row,
			final int column) {
		delegate.setValue(value);
		return editorComponent;
	}

	protected class EditorDelegate extends DefaultCellEditor.EditorDelegate {

		protected EditorDelegate() {

		}

		@Override
		public boolean stopCellEditing() {
			if (validateInput()) {
				fireEditingStopped();
				return true;
			} else {
				UIManager.getLookAndFeel().provideErrorFeedback(editorComponent);
				return false;
			}
		}

		/**
		 * Empty text is accepted and stored as "", and any other text must parse. If parsing
		 * fails, the previous value is kept and false is returned.
		 */
		private boolean validateInput() {
			final JTextField textField = (JTextField) editorComponent;
			final String mText = textField.getText();
			if (mText == null || mText.equals("")) {
				value = "";
				return true;
			}
			try {
				value = NumberProperty.parseLong(mText);
			} catch (final NumberFormatException e) {
				return false;
			}
			return true;

		}

		@Override
		public boolean isCellEditable(final EventObject anEvent) {
			// Mouse events need at least clickCountToStart (two) clicks; key and programmatic
			// starts begin editing at once.
			if (anEvent instanceof MouseEvent) {
				return ((MouseEvent) anEvent).getClickCount() >= clickCountToStart;
			}
			return true;
		}

		@Override
		public Object getCellEditorValue() {
			return value;
		}

		@Override
		public void setValue(final Object x) {
			// Only NumberProperty cells can be edited; any other value throws, so this editor
			// belongs only on such cells.
			if (x instanceof NumberProperty) {
				super.setValue(((NumberProperty) x).toString());
				final JTextField textField = (JTextField) editorComponent;
				textField.setText(value.toString());
			} else {
				throw new RuntimeException("Need a NumberProperty object to edit");
			}
		}
	}

	public void ancestorAdded(final AncestorEvent event) {
		// Deferred so that the focus request runs after the field is attached and visible in the
		// table.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((JTextField) editorComponent).setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				((JTextField) editorComponent).requestFocus();
				((JTextField) editorComponent).selectAll();
			}
		});
	}

	public void ancestorMoved(final AncestorEvent e) {

	}

	public void ancestorRemoved(final AncestorEvent e) {

	}

}
