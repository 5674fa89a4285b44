/*
 * A Swing action that fits the table's selected column to its content. actionPerformed reads the
 * selected column and hands it to a static routine that measures the rendered cell of every row.
 * The all-columns subclass reuses that routine.
 */
package com.obbebex.swing.util;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class OptimColumnWidthAction extends AbstractAction {
    
    private static final String _ACTION_COMMAND_KEY = "Table.resizeColumn";
    private static final String _NAME = "Optimize column width";
    private static final String _SHORT_DESCRIPTION = "Resize column to optimal width";
    private static final String _LONG_DESCRIPTION = "Set the width of a table column to the minimum needed to display any cell of the column.";
    private static final int _MNEMONIC_KEY = 111;

    /**
     * Shared with the subclass, which sizes every column of this table instead of the selected
     * one.
     */
    protected final JTable table;
    
    
    public OptimColumnWidthAction( JTable table ) {
        this.table = table; 
        
        putValue( NAME , _NAME );
        putValue( SHORT_DESCRIPTION , _SHORT_DESCRIPTION );  
        putValue( LONG_DESCRIPTION , _LONG_DESCRIPTION );
        putValue( MNEMONIC_KEY , new Integer( _MNEMONIC_KEY ) ); 
        putValue( ACTION_COMMAND_KEY , _ACTION_COMMAND_KEY );
        

    }

    
    public void actionPerformed(ActionEvent e) {
        int selCol= table.getSelectedColumn();
        // no column selected
        if (selCol < 0) return;
        OptimColumnWidthAction.resizeColToPreferred(table, selCol);
    }
    
    
    protected static void resizeColToPreferred(JTable table, int selCol) {
        TableColumn col= table.getColumnModel().getColumn(selCol);
        // Starting from the minimum width keeps the result from falling below it. With zero rows,
        // the result is the minimum plus the margin.
        int width= col.getMinWidth();
        for (int row= table.getRowCount(); --row >= 0; ) {
            TableCellRenderer rend= table.getCellRenderer(row, selCol);
            Component compo= table.prepareRenderer(rend, row, selCol);
            // prepareRenderer configures the renderer for this cell's value, so the preferred size
            // reflects real content. For example, a minimum of 15, cells at 40 and 72, and a
            // margin of 1 give a preferred width of 73.
            if (compo != null) width= Math.max(width, compo.getPreferredSize().width);
        }
        width+= table.getColumnModel().getColumnMargin();
        col.setPreferredWidth(width);
    }
    

}
