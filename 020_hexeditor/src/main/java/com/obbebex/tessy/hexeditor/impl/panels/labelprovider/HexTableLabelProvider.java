/*
 * Supplies the text of the hex table, where each column stands for a group of
 * editor.getBase().length bytes rendered together as one hex string; columns that start past the
 * buffer end show nothing.
 */
package com.obbebex.tessy.hexeditor.impl.panels.labelprovider;

import com.obbebex.tessy.hexeditor.impl.core.HexBuffer;
import com.obbebex.tessy.hexeditor.impl.core.HexEditor;
import com.obbebex.tessy.hexeditor.impl.core.Util;
import com.obbebex.tessy.hexeditor.impl.panels.TablePanel;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class HexTableLabelProvider extends LabelProvider implements
		ITableLabelProvider {
	private HexBuffer buffer;
	private HexEditor editor;

	public HexTableLabelProvider(HexEditor editor, HexBuffer buffer) {
		super();
		this.buffer = buffer;
		this.editor = editor;
	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		Integer rowIndex = (Integer) element;
		// The column is scaled by the group length before mapping, so with a length of 2, column 3
		// is passed as 6.
		int index = TablePanel.getBufferIndex(rowIndex,
				(columnIndex * editor.getBase().length));
		if (index >= buffer.size())
			return null;
		else {

			return Util.getHexString(buffer.getBytes(index, editor.getBase().length));
		}
	}
}
