package com.obbebex.tessy.views.plot.chart;

/**
 * Line style of a series or a grid; Util.getIndexDefinedInSWT maps it to the SWT constant.
 */
public enum LineStyle {
	/**
	 * NONE means the line or grid is not drawn at all.
	 */
	NONE, SOLID, DASH, DOT, DASHDOT, DASHDOTDOT
}
