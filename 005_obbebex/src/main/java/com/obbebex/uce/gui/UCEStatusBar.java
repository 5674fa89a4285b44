/*
 * Left-aligned label with a lowered bevel border; it starts as one space and never takes keyboard
 * focus.
 */
package com.obbebex.uce.gui;

import javax.swing.JLabel;
import javax.swing.border.BevelBorder;

public class UCEStatusBar extends JLabel {

	UCEStatusBar() {
		super(" ");
		setHorizontalAlignment(JLabel.LEFT);
		setBorder(new BevelBorder(BevelBorder.LOWERED));
	}
	
	public boolean isFocusable() {
		return false;
	}
}
