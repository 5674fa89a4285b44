/*
 * Text-field cell editor that edits any value as a string. The replacement delegate loads
 * value.toString() into the field, and committing stores the field text unchecked and stops
 * editing. Editing starts on a double click or on any non-mouse event. The ancestor listener
 * focuses the field and selects its text once it is shown.
 */
package com.obbebex.ee.table;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class StringValueEditor extends DefaultCellEditor implements AncestorListener
{

	public StringValueEditor()
	{
		super(new JTextField());

		JTextField editorComponent = (JTextField) this.editorComponent;
		// The superclass's delegate is removed before its replacement is added, so Enter reaches
		// only the new one.
		editorComponent.removeActionListener(this.delegate);
		this.delegate = new EditorDelegate();
		this.clickCountToStart = 2;
		editorComponent.addActionListener(this.delegate);
		editorComponent.addAncestorListener(this);
	}

	@Override
	public void ancestorAdded(AncestorEvent event)
	{
		// Deferred so focus and selection apply after the field is placed in the table.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				((JTextField) editorComponent).setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				((JTextField) editorComponent).requestFocus();
				((JTextField) editorComponent).selectAll();
			}
		});
	}

	@Override
	public void ancestorMoved(AncestorEvent event)
	{
	}

	@Override
	public void ancestorRemoved(AncestorEvent event)
	{
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		this.delegate.setValue(value);

		return editorComponent;
	}

	protected class EditorDelegate extends DefaultCellEditor.EditorDelegate
	{

		protected EditorDelegate()
		{
		}

		@Override
		public boolean stopCellEditing()
		{
				// Any text, empty included, is accepted, so this always returns true.
				this.value = ((JTextField) editorComponent).getText();
				StringValueEditor.this.fireEditingStopped();
				return true;
		}

		@Override
		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
			{
				return ((MouseEvent) e).getClickCount() >= clickCountToStart;
			}
			return true;
		}

		@Override
		public Object getCellEditorValue()
		{
			return this.value;
		}

		@Override
		public void setValue(Object value)
		{
			// A null value would throw NullPointerException from toString.
			this.value = value.toString();
			((JTextField) editorComponent).setText(this.value.toString());
		}

	}

}
