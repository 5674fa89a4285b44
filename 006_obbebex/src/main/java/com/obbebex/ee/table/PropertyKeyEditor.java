/*
 * Text editor for the name column; editing starts on a double click. It loads a row's name and
 * commits the typed text unchanged. Like the number editor, it replaces the stock delegate so that
 * Enter is routed to the nested one, which does no validation.
 */
package com.obbebex.ee.table;

import com.obbebex.ee.model.PropertyTableModel;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

public class PropertyKeyEditor extends DefaultCellEditor {

	public PropertyKeyEditor() {
		super(new JTextField());
		((JTextField) editorComponent).removeActionListener(delegate);
		delegate = new EditorDelegate();
		clickCountToStart = 2;
		((JTextField) editorComponent).addActionListener(delegate);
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
			// Any text is accepted, including empty text, so editing always stops.
			value = ((JTextField) editorComponent).getText();
			fireEditingStopped();
			return true;
		}

		@Override
		public boolean isCellEditable(final EventObject anEvent) {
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
			// The cell value must be a PropertyTableModel.TableRow; any other object fails the
			// cast with a ClassCastException.
			value = ((PropertyTableModel.TableRow) x).getName();
			((JTextField) editorComponent).setText(value.toString());
		}

	}

}
