/*
 * Cell editor for string properties that edits in a modal dialog instead of in the cell.
 * getTableCellEditorComponent fills a label with the value's text, the table's colours and a font
 * from DefaultProperyRenderer, and returns that label. Once the label is added to the table,
 * ancestorAdded schedules beginEdit, which opens the dialog. OK stores the dialog text as the
 * editor value and stops editing, while Cancel or closing the window cancels. The property object
 * and property fields come from getTableCellEditorComponent and must be set before beginEdit runs.
 */
package com.obbebex.ee.table;

import com.obbebex.ee.gui.EEApplication;
import com.obbebex.ee.model.PropertyTableModel;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.property.StringProperty;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.TableCellEditor;

public class StringListEditor extends AbstractCellEditor implements TableCellEditor,AncestorListener
{

	/**
	 * Component returned for the cell; its ancestor listener is what starts the dialog.
	 */
	private JLabel fLabel;
	/**
	 * Taken from the table's model; used for the font lookup and passed to the dialog.
	 */
	private PropertyObject fPropertyObject;
	private Property fProperty;
	/**
	 * Value read back by the table; null after a cancelled edit.
	 */
	private String fValue;

	public StringListEditor()
	{
		fLabel = new JLabel();
		fLabel.setOpaque(true);
		fLabel.addAncestorListener(this);
	}

	public Object getCellEditorValue()
	{
		return fValue;
	}

	@Override
	public boolean isCellEditable(EventObject anEvent)
	{
		// Mouse events need a double click, while keyboard and other events start editing at once.
		if( anEvent instanceof MouseEvent )
			return ((MouseEvent)anEvent).getClickCount()>=2;
		return true;
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// The table model must be a PropertyTableModel, or this cast throws ClassCastException.
		fPropertyObject = ( ( PropertyTableModel )table.getModel() ).getPropertyObject();
		if( value instanceof StringProperty )
		{
			fProperty = (Property)value;
			String text = value.toString();
			// multi-line text shows only its first line
			if( (fProperty.getFlags()&Property.PROPERTY_FLAG_MULTILINE_FORMAT )!=0 )
			{
				// A carriage return is looked for first, so "a\r\nb" is cut at the \r and shows
				// "a..."; text with only \n, such as "x\ny", shows "x...".
				int line = text.indexOf('\r');
				if( line==-1 )
				{
					line = text.indexOf('\n');
				}
				if( line!=-1 )
				{
					text = text.substring( 0, line )+"...";
				}
			}
			
			fLabel.setText(text);
			if( isSelected )
			{
				fLabel.setBackground(table.getSelectionBackground());
				fLabel.setForeground(table.getSelectionForeground());
			}
			else
			{
				fLabel.setBackground(table.getBackground());
				fLabel.setForeground(table.getForeground());
			}

			String key = ((PropertyTableModel) table.getModel()).getKey(row);
			// The lookup by object, property and row key comes first; only when it yields null is
			// a font derived from the label's current font.
			Font font = DefaultProperyRenderer.getFont(fPropertyObject,fProperty,key);
			if( font==null )
				font = DefaultProperyRenderer.getFont(fLabel.getFont(),fPropertyObject,fProperty,key);
			fLabel.setFont(font);
			return fLabel;
		}
		// Values that aren't a StringProperty get no editor component.
		return null;
	}	
	
	public void ancestorAdded(AncestorEvent event)
	{
		// Deferred so the dialog opens after the label is in the table and the current event has
		// finished.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				beginEdit();
			}
		});
	}

	public void ancestorMoved(AncestorEvent event)
	{
	}

	public void ancestorRemoved(AncestorEvent event)
	{
	}

	public void beginEdit()
	{
			// The dialog is modal, so execute blocks until the user closes it.
			Editor editor = new Editor( EEApplication.getFrame(), fPropertyObject, fProperty);
			// Cleared first so a cancelled edit leaves null rather than the previous result.
			fValue = null;
			if( editor.execute() )
			{
				fValue = editor.getValue();
				fireEditingStopped();
			}
			else
			{
				fireEditingCanceled();
			}
	}

	/**
	 * Modal "Edit Text" dialog with a text area holding the property's current text and OK and
	 * Cancel stacked on the right.
	 */
	private class Editor extends JDialog
	{
		private JTextArea fTextArea;
		private JButton fOK;
		private JButton fCancel;
		private Property fProperty;
		private String fResult;

		public Editor(Frame frame, PropertyObject propertyObject, Property property)
		{
			super(frame,"Edit Text",true);
			fProperty = property;
			setupControls();
			setLocationRelativeTo(frame);
		}

		boolean execute()
		{
			// Queued before the modal show, so it runs on the event thread while the dialog is
			// already displayed.
			SwingUtilities.invokeLater(new Runnable() {public void run() {setResizable(false);}});
			// Returns only after actionOK or actionCancel hides the dialog or the window is
			// closed; closing leaves fResult null.
			setVisible(true);
			dispose();
			// A null result means Cancel or a window close, and anything else means OK.
			return fResult!=null;
		}
		
		String getValue()
		{
			return fResult;
		}

		private void setupControls()
		{
			getContentPane().setLayout(new BorderLayout(5,5));
			fTextArea = new JTextArea();

			fTextArea.setText(fProperty.toString());
			JScrollPane scrollPane = new JScrollPane(fTextArea);

			fOK = new JButton();
			fCancel = new JButton();
			fOK.setAction(new AbstractAction("OK") {
				public void actionPerformed(ActionEvent e)
				{
					actionOK();
				}
			});
			fCancel.setAction(new AbstractAction("Cancel")
			{
				public void actionPerformed(ActionEvent e)
				{
					actionCancel();
				}
			});
			JPanel pButtons = new JPanel(new BorderLayout(0,4));
			pButtons.add(fOK,BorderLayout.NORTH);
			pButtons.add(fCancel,BorderLayout.CENTER);
			
			JPanel pButtonStack = new JPanel( new BorderLayout(0,10));
			pButtonStack.add(pButtons,BorderLayout.NORTH);
			JPanel pt = new JPanel(new BorderLayout(0,2));
			pt.add(scrollPane,BorderLayout.CENTER);
			JPanel pEast = new JPanel(new BorderLayout(10,10));
			pEast.add(pButtonStack,BorderLayout.NORTH);
			
			getContentPane().add(pt,BorderLayout.CENTER);
			getContentPane().add(pEast,BorderLayout.EAST);
			pt.setBorder(new EmptyBorder( 8, 4,4, 4));
			pEast.setBorder(new EmptyBorder( 8, 0, 8,4));
			// Pack lays out the children, then the fixed 400 by 350 size replaces the packed size.
			pack();
			setSize( 400, 350 );
		}

		private void actionOK()
		{
			// Text is taken as typed, line breaks included.
			fResult = fTextArea.getText();
			setVisible(false);
		}
		
		private void actionCancel()
		{
			fResult = null;
			setVisible(false);
		}
	}
}
