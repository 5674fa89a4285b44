/*
 * Draws the chart's series in layers inside a canvas: background fill, the custom painters that go
 * behind the series, grid lines at each axis tick, the series in set order, then the custom
 * painters in front. paint(GC) serves both the canvas's own paint events and Chart.save, which
 * calls it on an offscreen image GC, so everything is drawn relative to the area's top left
 * corner. Axes and series are read from the chart anew on every paint.
 */
package com.obbebex.tessy.views.plot.chart.internal;

import com.obbebex.tessy.views.plot.chart.Chart;
import com.obbebex.tessy.views.plot.chart.ICustomPaintListener;
import com.obbebex.tessy.views.plot.chart.IPlotArea;
import com.obbebex.tessy.views.plot.chart.ISeries;
import com.obbebex.tessy.views.plot.chart.LineStyle;
import com.obbebex.tessy.views.plot.chart.internal.axis.Axis;
import com.obbebex.tessy.views.plot.chart.internal.series.LineSeries;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;

/**
 * The area in which the series are drawn: background, custom painting behind the series, grid,
 * series, custom painting in front of them.
 */
public class PlotArea extends Canvas implements IPlotArea, PaintListener {

	private final Chart chart;
	/**
	 * Kept in registration order and called in that order within each layer; nothing removes a
	 * listener, and adding the same one twice paints it twice.
	 */
	private final List<ICustomPaintListener> customPaintListeners = new ArrayList<ICustomPaintListener>();

	public PlotArea(Chart chart, int style) {
		super(chart, style | SWT.DOUBLE_BUFFERED);
		this.chart = chart;
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		addPaintListener(this);
	}

	@Override
	public void addCustomPaintListener(ICustomPaintListener listener) {
		customPaintListeners.add(listener);
	}

	@Override
	public void paintControl(PaintEvent e) {
		paint(e.gc);
	}

	/**
	 * Paints the plot area into a GC whose origin is the plot area's top left corner.
	 */
	public void paint(GC gc) {
		Point size = getSize();
		gc.setBackground(getBackground());
		gc.fillRectangle(0, 0, size.x, size.y);
		paintCustom(gc, size, true);

		Axis xAxis = chart.getAxisSet().getXAxis(0);
		Axis yAxis = chart.getAxisSet().getYAxis(0);
		// The grid lines of both axes share this gray; only the line style comes from each axis's
		// grid.
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_GRAY));
		gc.setLineWidth(1);
		if (xAxis.getGrid().getStyle() != LineStyle.NONE) {
			gc.setLineStyle(Util.getIndexDefinedInSWT(xAxis.getGrid().getStyle()));
			for (BigDecimal tick : xAxis.getTickValues()) {
				int x = xAxis.getPixelCoordinate(tick.doubleValue());
				gc.drawLine(x, 0, x, size.y);
			}
		}
		if (yAxis.getGrid().getStyle() != LineStyle.NONE) {
			gc.setLineStyle(Util.getIndexDefinedInSWT(yAxis.getGrid().getStyle()));
			for (BigDecimal tick : yAxis.getTickValues()) {
				int y = yAxis.getPixelCoordinate(tick.doubleValue());
				gc.drawLine(0, y, size.x, y);
			}
		}

		gc.setAntialias(SWT.ON);
		// Earlier series are drawn first, so later ones cover them; an invisible series returns at
		// once from draw.
		for (ISeries series : chart.getSeriesSet().getSeries()) {
			((LineSeries) series).draw(gc, xAxis, yAxis);
		}
		gc.setAntialias(SWT.DEFAULT);
		paintCustom(gc, size, false);
	}

	private void paintCustom(GC gc, Point size, boolean behindSeries) {
		for (ICustomPaintListener listener : customPaintListeners) {
			if (listener.drawBehindSeries() == behindSeries) {
				Event event = new Event();
				event.widget = this;
				event.display = getDisplay();
				event.gc = gc;
				event.width = size.x;
				event.height = size.y;
				// Each painter gets a fresh event carrying this GC and the area size, so it draws
				// in plot area coordinates.
				listener.paintControl(new PaintEvent(event));
			}
		}
	}
}
