/*
 * Draws real property values through PropertyValueRenderer, passing false for hasFocus so a
 * focused cell looks like any other.
 */
package com.obbebex.ee.table;

import java.awt.Component;

import javax.swing.JTable;

public class RealValueRenderer extends PropertyValueRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
	{
		return super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
	}
}
