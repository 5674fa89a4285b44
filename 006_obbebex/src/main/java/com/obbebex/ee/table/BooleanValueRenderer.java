/*
 * Renders a table cell by delegating to PropertyValueRenderer with the same arguments, except that
 * the focus flag is dropped.
 */
package com.obbebex.ee.table;

import java.awt.Component;

import javax.swing.JTable;

public class BooleanValueRenderer extends PropertyValueRenderer {

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		// hasFocus is always passed as false, whatever the table reports for this cell.
		return super.getTableCellRendererComponent(table, value, isSelected,
				false, row, column);
	}

}
