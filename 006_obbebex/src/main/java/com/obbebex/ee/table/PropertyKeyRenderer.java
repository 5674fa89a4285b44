/*
 * Draws the name cells of the property table from a TableRow. The icon comes from IconManager and
 * the font from DefaultProperyRenderer, both based on the model's property object, the row's
 * property and, for the font, the key. Backgrounds mark selected rows and, otherwise, a property
 * object that is disabled or inactive.
 */
package com.obbebex.ee.table;

import com.obbebex.ee.model.PropertyTableModel;
import com.obbebex.ee.property.Property;
import com.obbebex.ee.property.PropertyObject;
import com.obbebex.ee.util.IconManager;

import java.awt.Component;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class PropertyKeyRenderer extends DefaultTableCellRenderer {

	public PropertyKeyRenderer() {
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table,
			final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		final PropertyTableModel model = (PropertyTableModel) table.getModel();

		final PropertyTableModel.TableRow tableRow = (PropertyTableModel.TableRow) value;
		final String key = tableRow.getName();
		final PropertyObject propertyObject = model.getPropertyObject();
		final Property property = tableRow.getProperty();
		final Icon icon = IconManager.getIcon(propertyObject, property);
		final Font font = DefaultProperyRenderer.getFont(propertyObject, property, key);
		setIcon(icon);
		final Component c = super.getTableCellRendererComponent(table, key, isSelected, false, row, column);
		// When the three-argument lookup returns null, the font is derived instead from the
		// component's current font.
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
