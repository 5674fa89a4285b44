/*
 * Splits the window into the tree, in a scroll pane on the left, and the tab pane on the right.
 * The attribute table is built on the same tree instance, and the divider starts at 40 percent.
 */
package com.obbebex.ee.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class EESplitter extends JSplitPane {
	static final long serialVersionUID = 1L;
	private EETree fTree = new EETree();
	private EETabPane fTabPane = new EETabPane(fTree);
	
	EESplitter() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JScrollPane(fTree), BorderLayout.CENTER);
		setLeftComponent(panel);
		setRightComponent(fTabPane);
		setDividerLocation(0.4);
	}

	EETree getTree() {
		return fTree;
	}
	
	EEAttributePane getAttributeTable() {
		return fTabPane.getAttributePane();
	}
}
