/*
 * Table cell editor for real-number properties that edits in a text field.
 * getTableCellEditorComponent loads the cell's RealProperty text into the field through a
 * replacement delegate. The ancestor listener then focuses the field and selects its text once it
 * is shown. Committing parses the text as a double, and the delegate's value is what the table
 * reads back. A value that isn't a RealProperty throws, and text that doesn't parse keeps editing
 * open with look-and-feel error feedback.
 */
package com.obbebex.ee.table;

import com.obbebex.ee.property.RealProperty;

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

public class RealValueEditor extends DefaultCellEditor implements AncestorListener
{

	public RealValueEditor()
	{
		super(new JTextField());

		JTextField editorComponent = (JTextField) this.editorComponent;
		// The superclass constructor already registered its own delegate as the field's action
		// listener, so it is removed before being replaced and Enter then reaches only the new
		// delegate.
		editorComponent.removeActionListener(this.delegate);
		this.delegate = new EditorDelegate();
		// Mouse editing starts only on a double click, checked against this field in
		// isCellEditable.
		this.clickCountToStart = 2;
		editorComponent.addActionListener(this.delegate);
		editorComponent.addAncestorListener(this);
	}

	@Override
	public void ancestorAdded(AncestorEvent event)
	{
		// Deferred with invokeLater so focus and selection are applied after the field has been
		// added to the table.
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

		@Override
		public boolean stopCellEditing()
		{
			// Returning false tells the table that editing continues with the bad text still in
			// the field.
			if (validateInput())
			{
				fireEditingStopped();
				return true;
			}
			else
			{
				UIManager.getLookAndFeel().provideErrorFeedback(editorComponent);
				return false;
			}
		}

		private boolean validateInput()
		{
			String str = ((JTextField) editorComponent).getText();
			// Empty text is accepted and stored as an empty string rather than a number.
			if (str == null || str.equals(""))
			{
				value = "";
				return true;
			}
			try
			{
				// For example "2.5" becomes 2.5, while "2,5" throws NumberFormatException and
				// falls to the catch.
				value = new Double(str).doubleValue();
				fireEditingStopped();
				return true;
			}
			catch (NumberFormatException nfe)
			{
				UIManager.getLookAndFeel().provideErrorFeedback(editorComponent);
			}
			return false;
		}

		@Override
		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
			{
				// clickCountToStart is the editor's field, set to 2 in the constructor.
				return ((MouseEvent) e).getClickCount() >= clickCountToStart;
			}
			return true;
		}

		@Override
		public Object getCellEditorValue()
		{
			return value;
		}

		@Override
		public void setValue(Object value)
		{
			// The stored value becomes the property's toString text, and the field shows that same
			// text.
			if (value instanceof RealProperty)
			{
				super.setValue(((RealProperty) value).toString());
				((JTextField) editorComponent).setText(this.value.toString());
			}
			else
				throw new RuntimeException("Need a RealProperty object to edit");
		}

	}

}
