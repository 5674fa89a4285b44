package com.obbebex.ee.table;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * The JTable calls methods on this interface to provide an editor for cell
 * editing.
 */
public class BooleanPropertyEditor extends DefaultCellEditor implements
		AncestorListener {

	/**
	 * The constructor
	 */
	public BooleanPropertyEditor() {
		super(new JCheckBox());

		// Lets the editor react when the check box is shown in the table.
		editorComponent.addAncestorListener(this);
	}

	/**
	 * invoked when the editorComponent is added to the component hierarchy.
	 * Resets the cursor to the default one.
	 */
	public void ancestorAdded(AncestorEvent event) {
		// Deferred to the event queue so the cursor reset runs after the table has finished
		// placing the editor.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				editorComponent.setCursor(Cursor.getDefaultCursor());
			}
		});
	}

	/**
	 * Invoked when the editorComponent is removed from the component hierarcy.
	 * Nothing is done.
	 */
	public void ancestorRemoved(AncestorEvent event) {
	}

	/**
	 * Invoked when the editorComponent's ancestor moves in the component
	 * hierarchy. nothing is done
	 */
	public void ancestorMoved(AncestorEvent event) {
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {

		// Always passes true for isSelected, so the check box is drawn as selected while it is
		// being edited.
		return super.getTableCellEditorComponent(table, value, true, row,
				column);
	}
}
