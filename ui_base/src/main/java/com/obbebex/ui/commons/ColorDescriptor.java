/*
 * Fixed palette of SWT colors, each built once when the enum loads: SWT IDs map to system colors,
 * RGB triples create new Color objects.
 */
package com.obbebex.ui.commons;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public enum ColorDescriptor {
  	/** COLOR - SWT color-ID */
	BLACK(SWT.COLOR_BLACK),
	DARK_RED(192,32,32),
  	RED(255,192,192),
  	WHITE(SWT.COLOR_WHITE),
  	MINT_GREEN(192,255,192),
  	LIGHT_GRAY(224,224,224),
  	YELLOW(255,255,192),
  	BLUE(192,224,255);
  	
	private final Color color;
	/*SWT color-ID*/
	ColorDescriptor(int id) {
		// Display.getCurrent returns null off the UI thread, so the enum must first load on that
		// thread.
		this.color = Display.getCurrent().getSystemColor(id);
	}
  	ColorDescriptor(int r, int g, int b) {
		this.color = new Color(Display.getCurrent(), r, g, b);
	}
	public Color getColor() {
		return color;
	}
	/* Convenience method */
	public static Color getColor(int id) {
		return Display.getCurrent().getSystemColor(id);
	}

}
