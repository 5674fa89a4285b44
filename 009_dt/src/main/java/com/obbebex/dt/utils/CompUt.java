/*
 * Sets a Swing component's size and preferred size, and optionally its maximum size, to one
 * Dimension.
 */
package com.obbebex.dt.utils;

import java.awt.Dimension;

import javax.swing.JComponent;

public class CompUt {

	public static void sizeComponent(final JComponent component, final Dimension d,
			final boolean max) {
		component.setSize(d);
		component.setPreferredSize(d);
		if (max)
			component.setMaximumSize(d);
	}

}
