/*
 * Shared, static palette of background colors: white for normal text, light gray for blanks, light
 * red for differences and mid gray for missing lines. DiffWindow uses the difference color for its
 * highlights.
 */
package com.obbebex.dt.gui;

import java.awt.Color;

public class ColorScheme {
	/**
	 * Colors
	 */
	// default background
	private static Color cNormal = new Color(255,255,255);
	// replaced by space
	private static Color cBlank = new Color(215,215,215);
	// diffs
	private static Color cDiff = new Color(255,100,100);
	// missing lines
	private static Color cMiss = new Color(170,170,170);

	/**
	 * Methods
	 */
	public static Color getColorNormal(){
		return cNormal;
	}

	public static Color getColorBlank(){
		return cBlank;
	}

	public static Color getColorDiff(){
		return cDiff;
	}

	public static Color getColorMiss(){
		return cMiss;
	}
}
