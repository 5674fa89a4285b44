/*
 * Supplies the text of the character table: each cell shows one buffer byte as an ASCII string,
 * and cells that fall past the end of the buffer stay empty.
 */
package com.obbebex.tessy.hexeditor.impl.panels.labelprovider;

import com.obbebex.tessy.hexeditor.impl.core.HexBuffer;
import com.obbebex.tessy.hexeditor.impl.core.Util;
import com.obbebex.tessy.hexeditor.impl.panels.TablePanel;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class CharTableLabelProvider extends LabelProvider implements
		ITableLabelProvider {
	private HexBuffer buffer;

	public CharTableLabelProvider(HexBuffer buffer) {
		super();
		this.buffer = buffer;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		Integer rowIndex = (Integer) element;
		// The element is taken to be a row index, and TablePanel turns it and the column into a
		// buffer position.
		int index = TablePanel.getBufferIndex(rowIndex, columnIndex);
		if (index >= buffer.size())
			return null;
		else {
			return Util.getAsciiString(buffer.getByte(index));
		}
	}
}
