package com.obbebex.tessy.views.plot.chart.internal;

import com.obbebex.tessy.views.plot.chart.LineStyle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

/**
 * Util class in package.
 * This class contains utilities for rendering the chart.
 */
public final class Util {

	/**
	 * Return the text extent in GC context with given font.
	 * @param font Is Font for GC.
	 * @param text Is Text to render into image GC.
	 * @return Returns the text extent.
	 */
	public static Point getExtentInGC(Font font, String text) {
		// Null text, a null font or a disposed font yields a zero extent instead of creating a GC.
		if (text == null || font == null || font.isDisposed()) {
			return new Point(0, 0);
		}

		final int ARBITRARY_WIDTH = 10;

		final int ARBITRARY_HEIGHT = 10;

		// The image size does not matter, since only the font metrics of the GC are measured; it
		// needs a current Display, so call this on the UI thread.
		Image image = new Image(Display.getCurrent(), ARBITRARY_WIDTH, ARBITRARY_HEIGHT);
		GC gc = new GC(image);
		gc.setFont(font);

		Point p = gc.textExtent(text);

		// Both the image and the GC are native resources and must be disposed here; p is a plain
		// value that stays valid afterwards.
		image.dispose();
		gc.dispose();

		return p;
	}
	
	/**
	 * Maps a LineStyle to the SWT line-style constant; NONE gives 0, which is not an SWT line
	 * style, and anything unlisted falls back to SWT.LINE_SOLID.
	 */
	public static int getIndexDefinedInSWT(LineStyle lineStyle){
		// Switching on a null lineStyle throws NullPointerException.
		switch (lineStyle) {
		case NONE:
			return 0;

		case SOLID:
			return SWT.LINE_SOLID;
		case DASH:
			return SWT.LINE_DASH;
		case DOT:
			return SWT.LINE_DOT;
		case DASHDOT:
			return SWT.LINE_DASHDOT;
		case DASHDOTDOT:
			return SWT.LINE_DASHDOTDOT;
		default:
			return SWT.LINE_SOLID;
		}

	}
	

}
