package com.obbebex.tessy.views.plot.chart.internal.axis;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.SWT;

/**
 * The tick marks and labels of an axis: their colour.
 */
public class AxisTick {

	/**
	 * Display.getCurrent is null off the UI thread, so this must be created on it.
	 */
	private Color foreground = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);

	public void setForeground(Color color) {
		foreground = color;
	}

	public Color getForeground() {
		return foreground;
	}
}
