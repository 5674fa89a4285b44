/*
 * Draws a directory value with the base property renderer, always passing hasFocus as false so
 * that renderer is never told the cell has focus.
 */
package com.obbebex.ee.table;

import java.awt.Component;

import javax.swing.JTable;

@SuppressWarnings("serial")
public class DirectoryValueRenderer extends PropertyValueRenderer
{
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		return super
				.getTableCellRendererComponent(table, value, isSelected, false, row, column);
	}
}
