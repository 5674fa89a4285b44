package com.obbebex.ee.table;

import com.obbebex.ee.property.BooleanProperty;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class BooleanValueEditor extends DefaultCellEditor {

	public BooleanValueEditor() {
		super(new JTextField());
		// Replaces the text-field delegate made by the superclass, so all value handling goes
		// through the toggling delegate below.
		delegate = new EditorDelegate();
		// Editing starts only on a double click.
		clickCountToStart = 2;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {

		delegate.setValue(value);
		// Deferred so the editor is in place before editing stops; stopping toggles the value, so
		// a double click simply flips it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// toggle the value and finish the editing right away.
				delegate.stopCellEditing();
			}
		});
		return editorComponent;
	}

	protected class EditorDelegate extends DefaultCellEditor.EditorDelegate {
		protected EditorDelegate() {
			super();
		}

		/**
		 * Called when the cell editing has completed. Toggles the value
		 * between true and false.
		 */
		public boolean stopCellEditing() {
			// The cell can always be changed to true or false
			boolean v = ((Boolean) value).booleanValue();
			// Throws if the cell value was not a Boolean, e.g. if setValue got a property whose
			// value was null.
			value = new Boolean(!v);
			return super.stopCellEditing();
		}

		/**
		 * The cell is editable on a mouse event with at least
		 * clickCountToStart clicks.
		 */
		public boolean isCellEditable(EventObject eventObject) {
			if (eventObject instanceof MouseEvent) {
				return ((MouseEvent) eventObject).getClickCount() >= clickCountToStart;
			}
			// Keyboard and other non-mouse events never start editing.
			return false;
		}

		/**
		 * Returns the boolean value of the Property.
		 */
		public Object getCellEditorValue() {
			return value;
		}

		/**
		 * Extracts the boolean value from the property. Set the text component
		 * to its string.
		 */
		public void setValue(Object value) {
			// The cell value must be a BooleanProperty, or this throws ClassCastException.
			this.value = ((BooleanProperty) value).getValue();
			((JTextField) editorComponent).setText(this.value.toString());
		}
	}

}
