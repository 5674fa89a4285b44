/*
 * Assembles the menu bar from actions looked up by key in ActionManager: File, Edit, Options and
 * Help. The Edit menu has no fixed items. It listens for keyboard focus changes and, when the tree
 * or the attribute table gains focus, rebuilds itself from that component's popup menu. It also
 * makes the toolbar show the matching edit buttons. The Options checkbox starts from the same
 * "Expert Mode" preference that EEFrame reads and writes.
 */
package com.obbebex.ee.gui;

import com.obbebex.ee.action.ActionManager;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class EEMenuBar extends JMenuBar {
	static final long serialVersionUID = 1L;

	EEMenuBar() {
		createFileMenu();
		createEditMenu();
		createOptionsMenu();
		createHelpMenu();
	}
	
	private void createFileMenu() {
		JMenu m = new JMenu("File");
		// The submenu takes its label and enabled state from the FILE.CONFIGURATION action and
		// holds the None, New and Open entries.
		JMenu mm = new JMenu(ActionManager.getAction("FILE.CONFIGURATION"));
		JMenuItem i = new JMenuItem(ActionManager.getAction("FILE.SAVE"));
		// Ctrl+S triggers FILE.SAVE.
		i.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK));
		m.add(i);
		m.addSeparator();
		m.add(new JMenuItem(ActionManager.getAction("FILE.SELECT_PROJECT_ROOT")));
		mm.add(new JMenuItem(ActionManager.getAction("FILE.CONFIGURATION.NONE")));
		mm.add(new JMenuItem(ActionManager.getAction("FILE.CONFIGURATION.NEW")));
		mm.add(new JMenuItem(ActionManager.getAction("FILE.CONFIGURATION.OPEN")));
		m.add(mm);
		m.addSeparator();
		m.add(new JMenuItem(ActionManager.getAction("FILE.EXIT")));
		add(m);
	}

	private void createEditMenu() {
		add(new EditMenu("Edit"));
	}

	private void createOptionsMenu() {
		JMenu m = new JMenu("Options");
		AbstractAction action = ActionManager.getAction("OPTIONS.EXPERT_MODE");
		JCheckBoxMenuItem ci = new JCheckBoxMenuItem(action);
		// Only the initial check state comes from preferences; EEFrame.setVisible sets the
		// action's own mode from the same key.
		boolean bexpert = EEApplication.getPreferences().node("Options").getBoolean("Expert Mode", false);
		if (bexpert) {ci.setSelected(true);}
		m.add(ci);
		add(m);
	}

	private void createHelpMenu() {
		JMenu m = new JMenu("Help");
		m.add(new JMenuItem(ActionManager.getAction("HELP.CONFIGURATION_MANGEMENT")));
		m.add(new JMenuItem(ActionManager.getAction("HELP.DEFAULT")));
		m.add(new JMenuItem(ActionManager.getAction("HELP.ADVANCED")));
		m.add(new JMenuItem(ActionManager.getAction("HELP.ADD_AND_EDIT")));
		m.addSeparator();
		m.add(new JMenuItem(ActionManager.getAction("HELP.ABOUT")));
		add(m);
	}
	
	/**
	 * Keeps the menu bar from ever becoming the focus owner, so focus and the Edit menu stay tied
	 * to the tree or the table.
	 */
	public boolean isFocusable() {
		return false;
	}
	
	private class EditMenu extends JMenu implements PropertyChangeListener {
		EditMenu(String title) {
			super(title);
			// Listens on the current KeyboardFocusManager for "focusOwner" changes; nothing here
			// removes the listener.
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", this);
		}
		
		public void setPopupMenuVisible(boolean b) {
			super.setPopupMenuVisible(b);
		}
		
		public void propertyChange(PropertyChangeEvent e) {
			// The new value is null when focus leaves the application's components, and then
			// nothing changes.
			Component c = (Component)e.getNewValue();
			if (c != null) {
				// focus moving to any other component leaves the menu unchanged
				if (c instanceof EETree || c instanceof EEAttributePane) {
					configureMenu(c);
					EEApplication.getToolBar().configureEditSection(c);
				}
			}
		}
		
		void configureMenu(Component c) {
			JPopupMenu menu = null;
			// Clears the old items first so that entries do not pile up across focus changes.
			removeAll();
			if (c instanceof EETree) {
				menu = EEApplication.getTree().createPopup();
			} else if (c instanceof EEAttributePane) {
				menu = EEApplication.getTable().createPopup();
			}
			if (menu != null) {
				// getComponents returns an array, and adding each item to this menu moves it out
				// of the popup, because a Swing component has only one parent.
				Component[] m = menu.getComponents();
				for (int i = 0; i < m.length; i++) {
					add(m[i]);
				}
			}
		}
	}
	
}
