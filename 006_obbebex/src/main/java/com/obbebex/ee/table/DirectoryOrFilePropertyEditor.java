package com.obbebex.ee.table;

import com.obbebex.ee.gui.EEApplication;
import com.obbebex.ee.model.PropertyTableModel;
import com.obbebex.ee.property.DirectoryProperty;
import com.obbebex.ee.property.FileProperty;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.tessy.library.FileChooser;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableCellEditor;

/**
 * Edit a Property that can be a Directory or File.
 */
public class DirectoryOrFilePropertyEditor extends AbstractCellEditor implements
		TableCellEditor, AncestorListener {

	private File fLastDirectory;
	JLabel fLabel;
	File fValue;
	boolean fSelectDirectory;
	PropertyObject fPropertyObject;

	public DirectoryOrFilePropertyEditor(boolean selectDirectory) {
		fSelectDirectory = selectDirectory;
		fLabel = new JLabel();
		fLabel.setOpaque(true);
		fValue = null;
		fLabel.addAncestorListener(this);
	}

	/*
	 * Implements the AbstractCellEditor.getCellEditorValue().
	 */
	public Object getCellEditorValue() {
		return fValue;
	}

	/*
	 * Implements the CellEditor.isCellEditable().
	 */
	public boolean isCellEditable(EventObject evt) {
		if (evt instanceof MouseEvent) {
			// Mouse editing needs a double click; any other event starts editing at once.
			return ((MouseEvent) evt).getClickCount() >= 2;
		}
		return true;
	}

	/*
	 * Implements the TableCellEditor.getTableCellEditorComponent().
	 */
	public Component getTableCellEditorComponent(JTable table, Object tableObject, boolean isSelected, int row,
			int column) {
		fPropertyObject = ((PropertyTableModel) table.getModel())
				.getPropertyObject();
		String key = ((PropertyTableModel) table.getModel()).getKey(row);
		Property property = (Property) tableObject;
		Font f = DefaultProperyRenderer.getFont(fPropertyObject, property, key);
		if ((property instanceof DirectoryProperty)
				|| (property instanceof FileProperty)) {
			// Expands the shown text before building the file, so fValue holds the expanded path
			// while the label shows the raw text.
			fValue = new File(fPropertyObject.getProperties().expand(
					"$Path Name$", tableObject.toString()));
			fLabel.setText(tableObject.toString());
			if (isSelected) {
				fLabel.setBackground(table.getSelectionBackground());
				fLabel.setForeground(table.getSelectionForeground());
			} else {
				fLabel.setBackground(table.getBackground());
				fLabel.setForeground(table.getForeground());
			}
			// Only happens if the shared fonts were never set; they are then built from the
			// label's font.
			if (f == null) {
				f = DefaultProperyRenderer.getFont(fLabel.getFont(),
						fPropertyObject, property, key);
			}
			fLabel.setFont(f);
			return fLabel;
		} else {
			// Any other property type gets no editor component.
			return null;
		}
	}

	/**
	 * Called when added to the hierarchy. Now bring up a dialog to request the
	 * directory.
	 */
	public void ancestorAdded(AncestorEvent event) {
		// Okay it is important to update the user interface later.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				// Run later so the chooser dialog opens after the table has shown the editor
				// label.
				beginEdit();
			}
		});
	}

	/**
	 * The ancestor is moved.
	 */
	public void ancestorMoved(AncestorEvent event) {
		// nothing to do after all.
	}

	/**
	 * The editor is removed from the hierarchy.
	 */
	public void ancestorRemoved(AncestorEvent event) {
		// nothing to do.
	}

	public void beginEdit() {
		// The value should only be based on the expanded value.
		FileChooser fc = new FileChooser(EEApplication.getFrame());
		boolean success;
		File directory = null;
		File[] files = null;
		String path = null;
		if ((fValue != null) && fValue.exists()) {
			directory = fValue;
		}
		// If the value does not exist we can try to expand the value to the
		// programs directory.
		if (directory == null) {
			if (fLastDirectory == null) {
				// Used only when the current value is missing or does not exist; computed once and
				// then reused.
				fLastDirectory = new File(fPropertyObject.getProperties()
						.expand("$Program Files$", "$(PROGRAMFILES)"));
			}
			// we have already started it, so there is something we can use.
			directory = fLastDirectory;
		}
		// Throws if the expansion above gave no path and fLastDirectory is null; otherwise the
		// chooser always gets a start path.
		path=directory.getAbsolutePath();
		if (fSelectDirectory) {
			success = fc.chooseDirectory("Select Directory", path);
		}
		else {
			success = fc.chooseFile("Select File", path);
		}
		if (success) {
			fValue = fc.getSelectedFile();
			// then we make sure that always contains the latest last directory.
			if (fSelectDirectory) {
				// For directories the next dialog starts at the parent; for files it starts at the
				// file itself.
				fLastDirectory = fValue.getParentFile();
			} else {
				fLastDirectory = fValue;
			}
			// Editing ends here on success and is cancelled otherwise, so the table always leaves
			// edit mode after the dialog.
			fireEditingStopped();
		} else {
			fireEditingCanceled();
		}
	}
}
