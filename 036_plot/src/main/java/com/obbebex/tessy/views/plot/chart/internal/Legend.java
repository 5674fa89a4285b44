package com.obbebex.tessy.views.plot.chart.internal;

import com.obbebex.tessy.views.plot.chart.Chart;
import com.obbebex.tessy.views.plot.chart.ISeries;
import com.obbebex.tessy.views.plot.chart.LineStyle;
import com.obbebex.tessy.views.plot.chart.internal.series.LineSeries;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;

/**
 * The legend at the right of the chart: one line per visible series, its line and symbol and its
 * id.
 */
public class Legend extends Canvas implements PaintListener {

	private static final int MARGIN = 5;
	private static final int SAMPLE_WIDTH = 24;

	private final Chart chart;

	public Legend(Chart chart, int style) {
		super(chart, style | SWT.DOUBLE_BUFFERED);
		this.chart = chart;
		addPaintListener(this);
	}

	/**
	 * @return the width the legend needs, 0 when it is hidden
	 */
	public int getPreferredWidth() {
		// A hidden legend takes no width, so the plot area gets that space.
		if (!getVisible()) {
			return 0;
		}
		int width = 0;
		for (ISeries series : chart.getSeriesSet().getSeries()) {
			if (series.isVisible()) {
				width = Math.max(width, Util.getExtentInGC(getFont(), series.getId()).x);
			}
		}
		// The widest visible id, plus the sample and three margins: left, between sample and text,
		// and right. For example, 60 + 24 + 15 = 99.
		return width + SAMPLE_WIDTH + 3 * MARGIN;
	}

	@Override
	public void paintControl(PaintEvent e) {
		paint(e.gc, 0, 0);
	}

	/**
	 * Paints the legend with its top left corner at (x, y) of the GC.
	 */
	public void paint(GC gc, int x, int y) {
		Point size = getSize();
		gc.setBackground(getBackground());
		gc.fillRectangle(x, y, size.x, size.y);
		gc.setFont(getFont());
		// One row per visible series: the font height plus a margin.
		int lineHeight = gc.getFontMetrics().getHeight() + MARGIN;
		int top = y + MARGIN;
		for (ISeries s : chart.getSeriesSet().getSeries()) {
			if (!s.isVisible()) {
				continue;
			}
			// SeriesSet creates only LineSeries, so the cast holds.
			LineSeries series = (LineSeries) s;
			int middle = top + lineHeight / 2;
			if (series.getLineStyle() != LineStyle.NONE) {
				gc.setForeground(series.getLineColor());
				// The sample line is always one pixel wide, whatever the series' own width.
				gc.setLineWidth(1);
				gc.setLineStyle(Util.getIndexDefinedInSWT(series.getLineStyle()));
				gc.drawLine(x + MARGIN, middle, x + MARGIN + SAMPLE_WIDTH, middle);
			}
			// The symbol sits in the middle of the sample line, in the series' symbol colour.
			series.drawSeriesSymbol(gc, x + MARGIN + SAMPLE_WIDTH / 2, middle, series.getSymbolColor());
			gc.setForeground(getForeground());
			gc.drawText(series.getId(), x + 2 * MARGIN + SAMPLE_WIDTH, top + MARGIN / 2, true);
			top += lineHeight;
		}
	}
}
