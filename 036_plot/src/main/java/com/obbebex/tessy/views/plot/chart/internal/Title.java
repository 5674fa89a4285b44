package com.obbebex.tessy.views.plot.chart.internal;

import com.obbebex.tessy.views.plot.chart.Chart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;

/**
 * A one-line text of the chart (chart title, axis titles), drawn centred in its bounds.
 */
public class Title extends Canvas implements PaintListener {

	private static final int MARGIN = 4;

	private String text;

	public Title(Chart parent, int style) {
		super(parent, style | SWT.DOUBLE_BUFFERED);
		// This runs before a subclass's fields are set, so an override sees their default values
		// here.
		text = getDefaultText();
		addPaintListener(this);
	}

	protected String getDefaultText() {
		return "";
	}

	public void setText(String text) {
		// Null restores the default text.
		this.text = (text == null) ? getDefaultText() : text;
		redraw();
	}

	public String getText() {
		return text;
	}

	/**
	 * @return the height the title needs, 0 when it is hidden
	 */
	public int getPreferredHeight() {
		// A hidden title reports 0, so the layout gives it no room.
		if (!getVisible()) {
			return 0;
		}
		Point extent = Util.getExtentInGC(getFont(), text);
		return extent.y + 2 * MARGIN;
	}

	/**
	 * @return the width the title needs, 0 when it is hidden
	 */
	public int getPreferredWidth() {
		if (!getVisible()) {
			return 0;
		}
		return Util.getExtentInGC(getFont(), text).x + 2 * MARGIN;
	}

	@Override
	public void paintControl(PaintEvent e) {
		paint(e.gc, 0, 0);
	}

	/**
	 * Paints the title with its top left corner at (x, y) of the GC.
	 */
	public void paint(GC gc, int x, int y) {
		Point size = getSize();
		gc.setBackground(getBackground());
		gc.fillRectangle(x, y, size.x, size.y);
		gc.setFont(getFont());
		gc.setForeground(getForeground());
		Point extent = gc.textExtent(text);
		// The text is centred. When it is wider than the bounds, the offset goes negative and the
		// text is cut on both sides.
		gc.drawText(text, x + (size.x - extent.x) / 2, y + (size.y - extent.y) / 2, true);
	}
}
