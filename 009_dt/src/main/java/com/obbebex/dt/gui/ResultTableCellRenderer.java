/*
 * Renders TableEntry cells with the entry's background colour and text, left-aligned in the first
 * column and right-aligned elsewhere.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.models.TableEntry;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ResultTableCellRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1555307543265282835L;	

	public ResultTableCellRenderer() {
		setOpaque(true);
	}

    public void setValue(Object value) {
    	if(value instanceof TableEntry) {
    		TableEntry te = (TableEntry)value;
    		setBackground(te.getBgColor());
    		setText(te.toString());    		
    	}
    }
    
    /**
     * Alignment is set on every call because this one renderer instance draws every column.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    	super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    	
    	if ( column == 0 )
    		setHorizontalAlignment(SwingConstants.LEFT);
    	else
    		setHorizontalAlignment(SwingConstants.RIGHT);
    	
    	// show the full text as tooltip only when it doesn't fit into the column
    	if(value instanceof TableEntry && getFontMetrics(getFont()).stringWidth(getText()) > table.getColumnModel().getColumn(column).getWidth()-5)
    		setToolTipText(((TableEntry)value).toString());
    	else
    		setToolTipText(null);
    	
    	return this;
    }
}
