package com.obbebex.tessy.views.plot.chart;

import org.eclipse.swt.graphics.Color;

/**
 * A series drawn as a polyline with a symbol on each point.
 */
public interface ILineSeries extends ISeries {

	/**
	 * CIRCLE is a filled disc and CROSS two diagonal lines, both drawn by LineSeries at the symbol
	 * size.
	 */
	enum PlotSymbolType {
		NONE, CIRCLE, CROSS
	}

	void setLineStyle(LineStyle style);

	LineStyle getLineStyle();

	void setLineWidth(int width);

	void setLineColor(Color color);

	Color getLineColor();

	void setSymbolType(PlotSymbolType type);

	void setSymbolSize(int size);

	void setSymbolColor(Color color);

	Color getSymbolColor();

	/**
	 * @return the colours of the single points, or null when all points take the symbol colour
	 */
	Color[] getSymbolColors();
}
