/*
 * Wraps a three-column table of TableEntry cells in a white scroll pane, with a sorter placed
 * between the table and its DtTableModel. Each cell is drawn in its entry's background colour and
 * shows only the first line of its text, with the full text in an HTML tooltip. Double-clicking a
 * row opens a DiffWindow for the current tree selection and that row's Reference and Compare
 * texts. setEnabled greys the header along with the table.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.main.DiffTool;
import com.obbebex.dt.models.DtTableModel;
import com.obbebex.dt.models.TableEntry;
import com.obbebex.dt.utils.TableSorter;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class StubPane extends JScrollPane
{

	private static final long serialVersionUID = -2487010325381662088L;

	private StubTable table;
	private Color colorDisabled;
	private Color colorEnabled;
	
	public StubPane(String name)
	{
		this.setName(name);
		table = new StubTable(new DtTableModel(new String[]{"Name","Reference","Compare"}));
		this.getViewport().setView(table);
        this.getViewport().setBackground(new Color(0xFF,0xFF,0xFF));

        colorEnabled = table.getTableHeader().getForeground();
		// The enabled colour is the header's original foreground and the disabled one is a darker
		// shade of the header background, both captured here so setEnabled can switch back and
		// forth.
		colorDisabled = table.getTableHeader().getBackground().darker();
	}
	public StubTable getTable()
	{
		return table;
	}
    @Override
	public void setEnabled(boolean enabled)
	{
		table.setEnabled(enabled);
		if(enabled == false)
			table.getTableHeader().setForeground(colorDisabled);
		else
			table.getTableHeader().setForeground(colorEnabled);
		super.setEnabled(enabled);
	}
    class StubTable extends JTable
    {
		private static final long serialVersionUID = 1L;
		private TableSorter model;
	    public StubTable(DtTableModel model)
		{
	    	super();
			// The table's model is the sorter, not the DtTableModel; getDtModel, clear and
			// fireTableDataChanged reach through it to the underlying model.
			this.model = new TableSorter(model);
			this.setModel(this.model);
	        
			this.model.setTableHeader(this.getTableHeader());
	        
			this.setDefaultRenderer(Object.class, new StubTableCellRenderer());
	        
	        this.setCellSelectionEnabled(false);
	        
			this.getTableHeader().setReorderingAllowed(false);
	        
	        this.addMouseListener(new MouseAdapter() {
	            @Override
	            public void mousePressed(MouseEvent e)
	            {
	                if(e.getClickCount() == 2)
	                {
	                    int row = StubTable.this.getSelectedRow();
	                    @SuppressWarnings("unused")
						DiffWindow dw = new DiffWindow(
	                                                       DiffTool.getMainControl().getMainFrame(),
	                                                       DiffTool.getMainControl().getTree().getSelectionPartAsString(),
	                                                       ((TableEntry)StubTable.this.getModel().getValueAt(row,1)).toString(),
	                                                       ((TableEntry)StubTable.this.getModel().getValueAt(row,2)).toString());
	                }
	            }
	        });
		}
	    public DtTableModel getDtModel()
	    {
	    	return model.getDtTableModel(); 
	    }
	    public void clear()
	    {
	    	model.getDtTableModel().clearContent();
	    	this.fireTableDataChanged();
	    }
		public void fireTableDataChanged()
	    {
	        model.getDtTableModel().fireTableDataChanged();
	    }
    }
    class StubTableCellRenderer extends DefaultTableCellRenderer
    {
        private static final long serialVersionUID = 1L;

        public StubTableCellRenderer()
        {
            this.setOpaque(true);
        }
        @Override
		public void setValue(Object value)
        {
        	// setValue is called from the superclass's getTableCellRendererComponent; the full
        	// text set here is then replaced by the first-line text below.
        	if(value instanceof TableEntry)
        	{
        		setBackground(((TableEntry)value).getBgColor());
        		setText(((TableEntry)value).toString());
        	}
        }
        @Override
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column)
        {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            setHorizontalAlignment(SwingConstants.LEFT);
            // Overwrites any selection colour the superclass set, so a selected cell keeps its
            // entry's colour.
            setBackground(((TableEntry)value).getBgColor());

            // only the first line is shown in the cell, the full text goes into the tooltip
            setText(((TableEntry)value).toString().split("\\n")[0]);
            if(((TableEntry)value).toString().equals("-") ||
            	((TableEntry)value).toString().equals("")	)
            {
            	setToolTipText(null);
            }
            else
            {
            	// For "a\nb" the cell shows "a" and the tooltip shows a and b on separate lines
            	// above a rule and a small right-aligned hint; entries that are "-" or empty get
            	// no tooltip.
            	setToolTipText("<html><body>"+
            			((TableEntry)value).toString().replace("\n", "<br>")+
            			"<hr><p align=right><font size=2>double-click to compare");
            }
            return this;
        }
    }
}
