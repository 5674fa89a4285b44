/*
 * Supplies the text of the offset column, labelling each row with the buffer position computed for
 * that row and column rather than with any byte value.
 */
package com.obbebex.tessy.hexeditor.impl.panels.labelprovider;

import com.obbebex.tessy.hexeditor.impl.core.HexBuffer;
import com.obbebex.tessy.hexeditor.impl.core.Util;
import com.obbebex.tessy.hexeditor.impl.panels.TablePanel;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class OffsetTableLabelProvider extends LabelProvider implements
		ITableLabelProvider {

	private HexBuffer buffer;

	public OffsetTableLabelProvider(HexBuffer buffer) {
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
		int index = TablePanel.getBufferIndex(rowIndex, columnIndex);
		// A row whose position lies at or past the buffer size gets null, so no offset is shown
		// for it.
		if (index >= buffer.size())
			return null;
		else {
			return Util.getOffsetString(index);
		}
	}
}
