/*
 * Builds the toolbar: a save button, tree-edit and table-edit buttons, and a filter combo box. The
 * buttons are also kept in per-section lists, so configureEditSection can show only the group that
 * matches the focused component. EEMenuBar calls it on each focus change. EEFrame reads and writes
 * the combo's selection as a string for preferences.
 */
package com.obbebex.ee.gui;

import com.obbebex.ee.action.ActionManager;
import com.obbebex.ee.model.TreeFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;

public class EEToolBar extends JToolBar {
	static final long serialVersionUID = 1L;
	private List<JComponent> fFileButtons = new ArrayList<JComponent>();
	private List<JComponent> fTreeEditButtons = new ArrayList<JComponent>();
	private List<JComponent> fTableEditButtons = new ArrayList<JComponent>();
	private EEFilterComboBox fFilter;
	
	EEToolBar() {
		setRollover(true);
		setupFileSection();
		addSeparator();
		setupEditSection();
		addSeparator(new Dimension(40, 20));
		add(fFilter = createFilterComboBox());
	}
	
	/**
	 * Passes the tree filter built from the configuration file's environments on to the combo.
	 */
	void setConfigurationFileFilter(TreeFilter filter) {
		fFilter.addFileFilter(filter);
	}

	void setFilter(String filter) {
		fFilter.setSelectedItem(filter);
	}
	
	/**
	 * Returns null while the combo is disabled, which tells EEFrame.dispose not to store a filter;
	 * otherwise it returns the selected item's text.
	 */
	String getFilter() {
		if (fFilter.isEnabled()) {
			return fFilter.getSelectedItem().toString();
		}
		return null;
	}
	
	private void setupFileSection() {
		// add(Action) returns the button made by createActionComponent; keeping it allows its
		// visibility to be switched later.
		fFileButtons.add(add(ActionManager.getAction("FILE.SAVE")));
	}
	
	private void setupEditSection() {
		fTreeEditButtons.add(add(ActionManager.getAction("NODE.NEW")));
		fTreeEditButtons.add(add(ActionManager.getAction("NODE.DELETE")));
		fTreeEditButtons.add(add(ActionManager.getAction("NODE.EXPAND")));
		fTreeEditButtons.add(add(ActionManager.getAction("NODE.COLLAPSE")));
		fTreeEditButtons.add(add(ActionManager.getAction("NODE.EXPAND_ALL")));
		fTableEditButtons.add(add(ActionManager.getAction("PROPERTY.NEW")));
		fTableEditButtons.add(add(ActionManager.getAction("PROPERTY.DELETE")));
		fTableEditButtons.add(add(ActionManager.getAction("PROPERTY.EDIT_PROPERTY")));
		fTableEditButtons.add(add(ActionManager.getAction("PROPERTY.EDIT_VALUE")));
	}


	void configureFileSection() {
	}
	
	/**
	 * Both groups stay visible until the tree or table first gains focus; any other component
	 * leaves visibility unchanged.
	 */
	void configureEditSection(Component component) {
		if (component instanceof EETree) {
			for (JComponent c : fTableEditButtons) { c.setVisible(false); }		
			for (JComponent c : fTreeEditButtons) { c.setVisible(true); }		
		} else if (component instanceof EEAttributePane) {
			for (JComponent c : fTreeEditButtons) { c.setVisible(false); }		
			for (JComponent c : fTableEditButtons) { c.setVisible(true); }		
		}
	}
	
	private EEFilterComboBox createFilterComboBox() {
		return new EEFilterComboBox();
	}
	
	/**
	 * Every action button gets a fixed 26x26 size, because the preferred size is set equal to the
	 * maximum.
	 */
	protected JButton createActionComponent(Action a) {
	    JButton b = super.createActionComponent(a);
	    b.setMaximumSize(new Dimension(26, 26));
	    b.setPreferredSize(b.getMaximumSize());
	    return b;
	}

}
