package com.obbebex.tessy.views.plot.chart;

import com.obbebex.tessy.views.plot.chart.internal.ChartLayoutData;
import com.obbebex.tessy.views.plot.chart.internal.ChartTitle;
import com.obbebex.tessy.views.plot.chart.internal.Legend;
import com.obbebex.tessy.views.plot.chart.internal.PlotArea;
import com.obbebex.tessy.views.plot.chart.internal.Title;
import com.obbebex.tessy.views.plot.chart.internal.Util;
import com.obbebex.tessy.views.plot.chart.internal.axis.Axis;
import com.obbebex.tessy.views.plot.chart.internal.axis.AxisSet;
import com.obbebex.tessy.views.plot.chart.internal.series.SeriesSet;

import java.math.BigDecimal;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A line chart: title on top, legend at the right, the plot area with the x axis below it and the
 * y axis at its left. Mouse and key listeners added to the chart also get the events of the plot
 * area, with coordinates of the plot area, which the axes map to data values.
 */
public class Chart extends Composite implements Listener {

	private static final int MARGIN = 5;
	private static final int TICK_LENGTH = 5;
	/** size used to render a chart that has not been laid out yet */
	private static final Point DEFAULT_SIZE = new Point(800, 450);

	private final ChartTitle title;
	private final Legend legend;
	private final AxisSet axisSet;
	private final SeriesSet seriesSet;
	private final PlotArea plotArea;

	public Chart(Composite parent, int style) {
		// Painting goes through an off-screen buffer so that redraws do not flicker.
		super(parent, style | SWT.DOUBLE_BUFFERED);
		seriesSet = new SeriesSet();
		title = new ChartTitle(this, SWT.NONE);
		axisSet = new AxisSet(this);
		legend = new Legend(this, SWT.NONE);
		plotArea = new PlotArea(this, SWT.NONE);
		// This must come after title, axes and legend exist, because the overridden setBackground
		// passes the colour on to them.
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
		addListener(SWT.Resize, this);
		addListener(SWT.Paint, this);
	}

	public ChartTitle getTitle() {
		return title;
	}

	public Legend getLegend() {
		return legend;
	}

	public AxisSet getAxisSet() {
		return axisSet;
	}

	public PlotArea getPlotArea() {
		return plotArea;
	}

	public ISeriesSet getSeriesSet() {
		return seriesSet;
	}

	@Override
	public void handleEvent(Event event) {
		if (event.type == SWT.Resize) {
			updateLayout();
		} else if (event.type == SWT.Paint) {
			paintAxes(event.gc);
		}
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		title.setBackground(color);
		// AxisSet holds exactly one x and one y axis, so index 0 is the only axis.
		axisSet.getXAxis(0).getTitle().setBackground(color);
		axisSet.getYAxis(0).getTitle().setBackground(color);
		legend.setBackground(color);
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		super.addMouseListener(listener);
		// The plot area covers most of the chart, so the listener is added there too. Events from
		// it carry plot-area coordinates, which Axis.getDataCoordinate maps to data values.
		plotArea.addMouseListener(listener);
	}

	@Override
	public void removeMouseListener(MouseListener listener) {
		super.removeMouseListener(listener);
		plotArea.removeMouseListener(listener);
	}

	@Override
	public void addKeyListener(KeyListener listener) {
		super.addKeyListener(listener);
		plotArea.addKeyListener(listener);
	}

	@Override
	public void removeKeyListener(KeyListener listener) {
		super.removeKeyListener(listener);
		plotArea.removeKeyListener(listener);
	}

	/**
	 * Lays the chart out anew (titles, tick labels and legend may have changed) and repaints it
	 * with all its parts.
	 */
	@Override
	public void redraw() {
		updateLayout();
		Point size = getSize();
		// Passing true repaints the child controls as well: title, legend and plot area.
		super.redraw(0, 0, size.x, size.y, true);
	}

	/**
	 * Places title, axis titles, legend and plot area in the chart's client area and hands the
	 * plot area's size to the axes.
	 */
	public void updateLayout() {
		Rectangle area = getClientArea();
		Axis xAxis = axisSet.getXAxis(0);
		Axis yAxis = axisSet.getYAxis(0);
		Title xTitle = xAxis.getTitle();
		Title yTitle = yAxis.getTitle();
		// This is the height of the row of tick labels below the x axis.
		int fontHeight = Util.getExtentInGC(getFont(), "0").y;

		ChartLayoutData titleData = new ChartLayoutData(area.width, title.getPreferredHeight());
		int xTitleHeight = xTitle.getPreferredHeight();
		int yTitleWidth = yTitle.getPreferredWidth();
		int legendWidth = legend.getPreferredWidth();

		int top = titleData.heightHint + MARGIN;
		// Takes the title with its margin off the top, and the x title, the tick labels, the ticks
		// and two margins off the bottom. For example, 450 - 25 - 20 - 15 - 5 - 10 = 375.
		int height = area.height - top - xTitleHeight - fontHeight - TICK_LENGTH - 2 * MARGIN;
		// The y length must be set first: the y tick values depend on it, and the label width
		// below depends on those ticks.
		yAxis.setLength(height);
		int yLabelWidth = 0;
		for (BigDecimal tick : yAxis.getTickValues()) {
			yLabelWidth = Math.max(yLabelWidth, Util.getExtentInGC(getFont(), Axis.format(tick)).x);
		}
		int left = yTitleWidth + yLabelWidth + TICK_LENGTH + 2 * MARGIN;
		// Takes away the left part, the legend and three margins. For example, 800 - 100 - 80 - 15
		// = 605.
		int width = area.width - left - legendWidth - 3 * MARGIN;
		xAxis.setLength(width);

		title.setBounds(0, 0, titleData.widthHint, titleData.heightHint);
		// On a small chart, height or width can come out negative. They are clamped to 0 for the
		// bounds, while Axis.setLength clamps its own copy to 1.
		yTitle.setBounds(0, top, yTitleWidth, Math.max(0, height));
		xTitle.setBounds(left, area.height - xTitleHeight, Math.max(0, width), xTitleHeight);
		legend.setBounds(area.width - legendWidth, top, legendWidth, Math.max(0, height));
		plotArea.setBounds(left, top, Math.max(0, width), Math.max(0, height));
	}

	/**
	 * Paints the axis lines, ticks and tick labels around the plot area.
	 */
	private void paintAxes(GC gc) {
		Rectangle plot = plotArea.getBounds();
		Axis xAxis = axisSet.getXAxis(0);
		Axis yAxis = axisSet.getYAxis(0);
		// Paints on the chart itself, in chart coordinates, around the plot area's bounds.
		gc.setFont(getFont());
		gc.setLineWidth(1);
		gc.setLineStyle(SWT.LINE_SOLID);

		gc.setForeground(xAxis.getTick().getForeground());
		int bottom = plot.y + plot.height;
		gc.drawLine(plot.x, bottom, plot.x + plot.width, bottom);
		for (BigDecimal tick : xAxis.getTickValues()) {
			// getPixelCoordinate counts from the plot area's left edge, so the plot area's offset
			// is added here.
			int x = plot.x + xAxis.getPixelCoordinate(tick.doubleValue());
			String label = Axis.format(tick);
			Point extent = gc.textExtent(label);
			gc.drawLine(x, bottom, x, bottom + TICK_LENGTH);
			// The label is centred under its tick, one pixel below the tick's end.
			gc.drawText(label, x - extent.x / 2, bottom + TICK_LENGTH + 1, true);
		}

		gc.setForeground(yAxis.getTick().getForeground());
		// The line sits one pixel left of the plot area; the plot area control would cover a line
		// drawn inside its bounds.
		gc.drawLine(plot.x - 1, plot.y, plot.x - 1, bottom);
		for (BigDecimal tick : yAxis.getTickValues()) {
			int y = plot.y + yAxis.getPixelCoordinate(tick.doubleValue());
			String label = Axis.format(tick);
			Point extent = gc.textExtent(label);
			gc.drawLine(plot.x - 1 - TICK_LENGTH, y, plot.x - 1, y);
			// The label is right-aligned, ending two pixels (MARGIN / 2) left of the tick, and
			// vertically centred on it.
			gc.drawText(label, plot.x - 2 - TICK_LENGTH - MARGIN / 2 - extent.x, y - extent.y / 2, true);
		}
	}

	/**
	 * Writes the chart as an image file.
	 *
	 * @param filename the file to write
	 * @param format an SWT image format, e.g. SWT.IMAGE_PNG
	 * @return true when the file was written
	 */
	public boolean save(String filename, int format) {
		Point size = getSize();
		// A chart under 100 by 100 pixels, for example one never laid out, is resized to
		// DEFAULT_SIZE. This changes the widget's own size.
		if (size.x < 100 || size.y < 100) {
			setSize(DEFAULT_SIZE);
			size = getSize();
		}
		// The layout must be done before painting so that every part's bounds match the image
		// size.
		updateLayout();
		// Child controls do not paint into this image, so each part is painted by hand:
		// background, axes, titles, legend, then plot area.
		Image image = new Image(getDisplay(), size.x, size.y);
		GC gc = new GC(image);
		try {
			gc.setBackground(getBackground());
			gc.fillRectangle(0, 0, size.x, size.y);
			paintAxes(gc);
			for (Title t : new Title[] { title, axisSet.getXAxis(0).getTitle(), axisSet.getYAxis(0).getTitle() }) {
				if (t.getVisible()) {
					t.paint(gc, t.getBounds().x, t.getBounds().y);
				}
			}
			if (legend.getVisible()) {
				legend.paint(gc, legend.getBounds().x, legend.getBounds().y);
			}
			Rectangle plot = plotArea.getBounds();
			// SWT refuses an image of zero width or height.
			if (plot.width > 0 && plot.height > 0) {
				// The plot area gets its own image because PlotArea.paint draws with its origin at
				// the plot area's top left corner.
				Image plotImage = new Image(getDisplay(), plot.width, plot.height);
				GC plotGC = new GC(plotImage);
				plotArea.paint(plotGC);
				plotGC.dispose();
				gc.drawImage(plotImage, plot.x, plot.y);
				plotImage.dispose();
			}
			// The GC is released before the image data is read; the finally block then skips it.
			gc.dispose();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			loader.save(filename, format);
			return true;
		} catch (SWTException | IllegalArgumentException e) {
			return false;
		} finally {
			if (!gc.isDisposed()) {
				gc.dispose();
			}
			image.dispose();
		}
	}
}
