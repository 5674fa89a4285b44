package com.obbebex.tessy.views.plot.chart.internal.axis;

import com.obbebex.tessy.views.plot.chart.LineStyle;

/**
 * The grid lines drawn across the plot area at the ticks of an axis.
 */
public class Grid {

	private LineStyle style = LineStyle.DOT;

	public void setStyle(LineStyle style) {
		// Null switches the grid off instead of failing at paint time.
		this.style = (style == null) ? LineStyle.NONE : style;
	}

	public LineStyle getStyle() {
		return style;
	}
}
