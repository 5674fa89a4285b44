/*
 * Shows a single three-column table of TableEntry cells in a white scroll pane, each cell
 * right-aligned in its entry's background colour. The cell holds the entry's full text, and a
 * tooltip repeats it only when it is wider than the column allows. The table has no double-click
 * action. setEnabled recolours the header using colours captured at construction.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.models.DtTableModel;
import com.obbebex.dt.models.TableEntry;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class TeststepPropertiesPane extends JScrollPane
{

	private static final long serialVersionUID = 4866543537221212758L;
	private PropertiesTable table;
	private DtTableModel ptm;
	private Color colorDisabled;
	private Color colorEnabled;

	public TeststepPropertiesPane(String name)
	{
		this.setName(name);
		ptm = new DtTableModel(new String[]{"Property","Reference","Compare"});
		table = new PropertiesTable(ptm);
		this.getViewport().setView(table);
	    this.getViewport().setBackground(new Color(0xFF,0xFF,0xFF));
	    colorEnabled = table.getTableHeader().getForeground();
		colorDisabled = table.getTableHeader().getBackground().darker();
	}

	public PropertiesTable getTable()
	{
		return table;
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		table.setEnabled(enabled);
		if(enabled == false)
		{
			table.getTableHeader().setForeground(colorDisabled);
		}
		else
		{
			table.getTableHeader().setForeground(colorEnabled);
		}
		super.setEnabled(enabled);
	}

	class PropertiesTable extends JTable
	{
		private static final long serialVersionUID = 1L;

		public PropertiesTable(DtTableModel model)
		{
			super(model);
			// Caps the property-name column at 150 pixels so the value columns get the remaining
			// width.
			this.getColumnModel().getColumn(0).setMaxWidth(150);
			this.setDefaultRenderer(Object.class, new PropertiesTableCellRenderer());
			this.setCellSelectionEnabled(false);
			this.getTableHeader().setReorderingAllowed(false);
		}
		public void clear()
	    {
	        ((DtTableModel)this.getModel()).clearContent();
	        ((DtTableModel)this.getModel()).fireTableDataChanged();
	    }	
	}

	class PropertiesTableCellRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public PropertiesTableCellRenderer()
		{
			setOpaque(true);
		}
		@Override
		public void setValue(Object value)
		{
			if(value instanceof TableEntry)
			{
				setBackground(((TableEntry)value).getBgColor());
				// The whole text is set here, not just its first line, so multi-line entries are
				// not cut down.
				setText(((TableEntry)value).toString());
			}
		}
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
		                                               boolean isSelected, boolean hasFocus, int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setHorizontalAlignment(SwingConstants.RIGHT);

             // show the full text as tooltip only when it does not fit into the column
             if(value instanceof TableEntry)
             {
             	// The 5-pixel allowance counts text as overflowing slightly before it reaches the
             	// edge: in a 100-pixel column, text 97 pixels wide gets a tooltip since 97 > 95.
             	if(getFontMetrics(getFont()).stringWidth(getText()) >
             		table.getColumnModel().getColumn(column).getWidth()-5)
                {
                	setToolTipText(((TableEntry)value).toString());
                }
                else
                {
                	setToolTipText(null);
                }
        	}
        	else
        	{
        		// Clears any tooltip left from a previous cell, since one renderer instance is
        		// reused for every cell.
        		setToolTipText(null);
        	}
            return this;
		}
	}
}
