/*
 * Renders number property values the same way as PropertyValueRenderer, but passes hasFocus as
 * false, so a focused cell gets no focus border.
 */
package com.obbebex.ee.table;

import java.awt.Component;

import javax.swing.JTable;

public class NumberValueRenderer extends PropertyValueRenderer {

	public NumberValueRenderer() {

	}

	@Override
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		return super.getTableCellRendererComponent(table, value, isSelected,
				false, row, column);
	}

}
