package com.obbebex.tessy.views.plot.chart;

import org.eclipse.swt.events.PaintListener;

/**
 * Paints on the plot area, in plot area coordinates, either behind or in front of the series.
 */
public interface ICustomPaintListener extends PaintListener {

	/**
	 * @return true to be painted before the series, false to be painted over them
	 */
	boolean drawBehindSeries();
}
