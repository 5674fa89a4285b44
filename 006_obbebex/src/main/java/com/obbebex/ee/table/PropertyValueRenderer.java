/*
 * Draws property value cells. The cell value is the Property itself, and its key comes from the
 * model by row. Fonts and backgrounds follow the same rules as the name column, and focus borders
 * are suppressed by passing hasFocus as false.
 */
package com.obbebex.ee.table;

import com.obbebex.ee.model.PropertyTableModel;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyObject;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PropertyValueRenderer extends DefaultTableCellRenderer {

	public PropertyValueRenderer() {

	}

	@Override
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		final PropertyObject propertyObject = ((PropertyTableModel) table.getModel()).getPropertyObject();
		final Property property = (Property) value;
		final String key = ((PropertyTableModel) table.getModel()).getKey(row);
		String mValue = property.toString();
		final Font font = DefaultProperyRenderer.getFont(propertyObject, property, key);
		// multiline values show only their first line
		if ((property.getFlags() & Property.PROPERTY_FLAG_MULTILINE_FORMAT) != 0L) {
			// For example, "line1\r\nline2" is cut at index 5 and shown as "line1..."; a value
			// without line breaks is shown whole.
			int x = mValue.indexOf('\r');
			if (x == -1) {
				x = mValue.indexOf('\n');
			}
			if (x != -1) {
				mValue = mValue.substring(0, x) + "...";
			}
		}
		final Component c = super.getTableCellRendererComponent(table, mValue, isSelected, false, row, column);
		// When the first lookup returns null, the font is derived from the component's current
		// font.
		final Font newFont = font == null ? DefaultProperyRenderer.getFont(c.getFont(),
				propertyObject, property, key) : font;
		c.setFont(newFont);
		if (isSelected) {
			DefaultProperyRenderer.setupColor(table, c);
		} else {
			if (!propertyObject.getEnabled() || !propertyObject.getActive()) {
				c.setBackground(DefaultProperyRenderer.getDisabledBackground());
			} else {
				c.setBackground(table.getBackground());
			}
		}
		return c;
	}
}
