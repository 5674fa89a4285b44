/*
 * Non-focusable label showing the project root, or "None" for null. The File overload passes its
 * absolute path on; the initial single space keeps the label's height before any text is set.
 */
package com.obbebex.ee.gui;

import java.io.File;

import javax.swing.JLabel;
import javax.swing.border.BevelBorder;

public class EEStatusBar extends JLabel {
	static final long serialVersionUID = 1L;

	EEStatusBar() {
		super(" ");
		setHorizontalAlignment(JLabel.LEFT);
		setBorder(new BevelBorder(BevelBorder.LOWERED));
	}
	
	public void setProjectRoot(String projectroot) {
		setText("  Project Root: " + (projectroot == null ? "None" : projectroot));
	}
	
	public void setProjectRoot(File file) {
		setProjectRoot(file == null ? null : file.getAbsolutePath());
	}
	
	public boolean isFocusable() {
		return false;
	}

}
