/*
 * Holds one series' values and style and draws it: draw maps each point through the chart's axes
 * to plot area pixels, joins neighbouring defined points with lines, then puts a symbol on each.
 * The legend reuses drawSeriesSymbol and the getters, and the axes read getXValues and getYValues
 * to fit their ranges.
 */
package com.obbebex.tessy.views.plot.chart.internal.series;

import com.obbebex.tessy.views.plot.chart.ILineSeries;
import com.obbebex.tessy.views.plot.chart.LineStyle;
import com.obbebex.tessy.views.plot.chart.internal.Util;
import com.obbebex.tessy.views.plot.chart.internal.axis.Axis;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * A line series: points (x[i], y[i]) joined by lines, a symbol on each point. A NaN value leaves
 * a gap in the line.
 */
public class LineSeries implements ILineSeries {

	private final String id;
	private double[] xSeries = new double[0];
	private double[] ySeries = new double[0];
	private boolean visible = true;
	private LineStyle lineStyle = LineStyle.SOLID;
	private int lineWidth = 1;
	private Color lineColor = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
	private PlotSymbolType symbolType = PlotSymbolType.CIRCLE;
	private int symbolSize = 4;
	private Color symbolColor = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);

	public LineSeries(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setXSeries(double[] series) {
		// Stores a copy, so later changes to the caller's array do not reach the series; null
		// becomes an empty array.
		xSeries = (series == null) ? new double[0] : series.clone();
	}

	@Override
	public void setYSeries(double[] series) {
		ySeries = (series == null) ? new double[0] : series.clone();
	}

	/** @return the x values; where none are set, the point numbers 1, 2, ... */
	public double[] getXValues() {
		// Set x values win; with none set, y values of length 3 give x = 1, 2, 3. When both are
		// empty, the empty array is returned.
		if (xSeries.length > 0 || ySeries.length == 0) {
			return xSeries;
		}
		double[] numbers = new double[ySeries.length];
		for (int i = 0; i < numbers.length; i++) {
			numbers[i] = i + 1;
		}
		return numbers;
	}

	public double[] getYValues() {
		return ySeries;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public void setLineStyle(LineStyle style) {
		lineStyle = (style == null) ? LineStyle.NONE : style;
	}

	@Override
	public LineStyle getLineStyle() {
		return lineStyle;
	}

	@Override
	public void setLineWidth(int width) {
		lineWidth = Math.max(1, width);
	}

	@Override
	public void setLineColor(Color color) {
		// A null colour keeps the current one.
		if (color != null) {
			lineColor = color;
		}
	}

	@Override
	public Color getLineColor() {
		return lineColor;
	}

	@Override
	public void setSymbolType(PlotSymbolType type) {
		symbolType = (type == null) ? PlotSymbolType.NONE : type;
	}

	@Override
	public void setSymbolSize(int size) {
		symbolSize = Math.max(1, size);
	}

	@Override
	public void setSymbolColor(Color color) {
		if (color != null) {
			symbolColor = color;
		}
	}

	@Override
	public Color getSymbolColor() {
		return symbolColor;
	}

	@Override
	public Color[] getSymbolColors() {
		// every point takes the symbol colour
		return null;
	}

	/**
	 * Draws the series into a GC whose origin is the plot area's top left corner.
	 */
	public void draw(GC gc, Axis xAxis, Axis yAxis) {
		if (!visible) {
			return;
		}
		double[] x = getXValues();
		// Points past the shorter array are ignored: five x values and three y values give three
		// points.
		int count = Math.min(x.length, ySeries.length);
		int[] h = new int[count];
		int[] v = new int[count];
		boolean[] defined = new boolean[count];
		for (int i = 0; i < count; i++) {
			// A NaN in either coordinate leaves the point undefined: no symbol and no segment to
			// or from it. For y = 1, NaN, 3 no line is drawn at all, only symbols at the first and
			// third point.
			defined[i] = !Double.isNaN(x[i]) && !Double.isNaN(ySeries[i]);
			if (defined[i]) {
				h[i] = xAxis.getPixelCoordinate(x[i]);
				v[i] = yAxis.getPixelCoordinate(ySeries[i]);
			}
		}
		if (lineStyle != LineStyle.NONE) {
			gc.setForeground(lineColor);
			gc.setLineWidth(lineWidth);
			gc.setLineStyle(Util.getIndexDefinedInSWT(lineStyle));
			for (int i = 1; i < count; i++) {
				if (defined[i - 1] && defined[i]) {
					gc.drawLine(h[i - 1], v[i - 1], h[i], v[i]);
				}
			}
		}
		// Symbols come after all segments so the lines never cover them.
		for (int i = 0; i < count; i++) {
			if (defined[i]) {
				drawSeriesSymbol(gc, h[i], v[i], symbolColor);
			}
		}
	}

	/**
	 * Draws this series' symbol centred on (h, v).
	 */
	public void drawSeriesSymbol(GC gc, int h, int v, Color color) {
		int size = symbolSize;
		switch (symbolType) {
		case CIRCLE:
			gc.setBackground(color);
			// symbolSize acts as the radius: size 4 fills an 8 by 8 box centred on the point.
			gc.fillOval(h - size, v - size, 2 * size, 2 * size);
			break;
		case CROSS:
			gc.setForeground(color);
			gc.setLineStyle(SWT.LINE_SOLID);
			// Half the size as line width, at least 1: size 4 gives 2-pixel strokes from corner to
			// corner of the same box.
			gc.setLineWidth(Math.max(1, size / 2));
			gc.drawLine(h - size, v - size, h + size, v + size);
			gc.drawLine(h - size, v + size, h + size, v - size);
			break;
		case NONE:
		default:
			break;
		}
	}
}
