/*
 * Resizes every column of the given table to fit its widest rendered cell by running the parent
 * action's single-column routine once per column, and swaps in its own name, descriptions and
 * command key.
 */
package com.obbebex.swing.util;

import java.awt.event.ActionEvent;

import javax.swing.JTable;

public class OptimColumnAllWidthAction  extends OptimColumnWidthAction {
    
    private static final String _ACTION_COMMAND_KEY = "Table.resizeAllColumns";
    private static final String _NAME = "Optimize column's widths";
    private static final String _SHORT_DESCRIPTION = "Resize all columns to their optimal widths";
    private static final String _LONG_DESCRIPTION = "Set the width of all table columns to the minimum needed to display any cell of the column.";
    private static final int _MNEMONIC_KEY = 111;

   
    
    /**
     * The parent constructor stores the table and sets the single-column values first, so each
     * putValue here overwrites the same key.
     */
    public OptimColumnAllWidthAction( JTable table  ) { 
        super(table);
        
        putValue( NAME , _NAME );
        putValue( SHORT_DESCRIPTION , _SHORT_DESCRIPTION );  
        putValue( LONG_DESCRIPTION , _LONG_DESCRIPTION );
        putValue( MNEMONIC_KEY , new Integer( _MNEMONIC_KEY ) ); 
        putValue( ACTION_COMMAND_KEY , _ACTION_COMMAND_KEY );
    }
    
    
    
    public void actionPerformed( ActionEvent actionEvent ) {
        OptimColumnAllWidthAction.resizeColumnsToPreferred(table);
    }
    
    
    protected static void resizeColumnsToPreferred(JTable table) {
        // Counts down from the last column index to 0. With no columns, the body never runs.
        for (int col= table.getColumnModel().getColumnCount(); --col >= 0; ) {
            OptimColumnWidthAction.resizeColToPreferred(table, col);
        }
    }
    
}
