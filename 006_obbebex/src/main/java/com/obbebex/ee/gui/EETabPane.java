/*
 * Holds one "Attributes" tab containing the attribute table, which is built on the given tree. The
 * loop sets a white viewport on every scroll-pane tab, so the area below the table rows is white.
 */
package com.obbebex.ee.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;

public class EETabPane extends JTabbedPane {
	static final long serialVersionUID = 1L;
	private EEAttributePane fAttributePane;

	EETabPane(JTree tree) {
		addTab("Attributes", new JScrollPane(fAttributePane = new EEAttributePane(tree)));
		int n = getTabCount();
		for (int i = 0; i < n; i++) {
			Component c = getComponentAt(i);
			if (c instanceof JScrollPane) {
				((JScrollPane)c).getViewport().setBackground(Color.white);
			}
		}
	}
	
	EEAttributePane getAttributePane() {
		return fAttributePane;
	}
}
