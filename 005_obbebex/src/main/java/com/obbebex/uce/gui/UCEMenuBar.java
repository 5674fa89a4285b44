/*
 * Builds the editor's menu bar from actions that UCEAction looks up by command key, so each item
 * takes its label, icon and behaviour from a shared Action. The constructor adds the menus, and
 * their order of addition is their order on screen. Ctrl accelerators are attached to the save and
 * editing items. The check-box item for specific usercode is registered back with UCEAction under
 * its command key, so code outside the menu can reach it.
 */
package com.obbebex.uce.gui;

import com.obbebex.swing.jedit.ConfigDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 This <code>UCEMenuBar</code> class contains a file menu, an edit menu,
 a tools menu and a help menu.
 */
public class UCEMenuBar extends JMenuBar
{

	// =======================================================================
	// methods
	// =======================================================================

	/**
	 Constructor sets up the menus.
	 */
	UCEMenuBar()
	{
		// Call order fixes the left-to-right order on the bar: File, Edit, Tools, Help.
		setupFileMenu();
		setupEditMenu();
		setupToolsMenu();
		setupHelpMenu();
	}  // UCEMenuBar


	/**
	 * Returning false means the menu bar never takes keyboard focus itself.
	 */
	public boolean isFocusable()
	{
		return false;
	}  // isFocusable


	// -----------------------------------------------------------------------
	//
	// -----------------------------------------------------------------------

	private void setupFileMenu()
	{
		JMenu menu = new JMenu("File");

		// item Save
		//
		JMenuItem item = new JMenuItem("Save");
		// setAction reconfigures the item from the action, so the visible text comes from the
		// action's name rather than the "Save" label passed above.
		item.setAction(UCEAction.getAction("CMD_FILE_SAVE"));
		// Ctrl+S fires the same action without opening the menu.
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		menu.add(item);

		// sepparator
		//
		menu.addSeparator();

		// item Exit
		//
		item = new JMenuItem("Exit");
		item.setAction(UCEAction.getAction("CMD_FILE_EXIT"));
		menu.add(item);

		add(menu);
	}  // setupFileMenu


	private void setupEditMenu()
	{
		JMenu menu = new JMenu("Edit");

		// item Cut
		//
		JMenuItem item = new JMenuItem(UCEAction.getAction("CMD_EDIT_CUT"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		menu.add(item);

		// item Copy
		//
		item = new JMenuItem(UCEAction.getAction("CMD_EDIT_COPY"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		menu.add(item);

		// item Paste
		//
		item = new JMenuItem(UCEAction.getAction("CMD_EDIT_PASTE"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		menu.add(item);

		// item Select All
		//
		item = new JMenuItem(UCEAction.getAction("CMD_EDIT_SELECT_ALL"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
		menu.add(item);

		// sepparator
		//
		menu.addSeparator();

		// item Delete All
		//
		item = new JMenuItem(UCEAction.getAction("CMD_EDIT_DELETE_ALL"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK));

		// sepparator
		//
		menu.addSeparator();

		// check box button Show specific usercode
		//
		JCheckBoxMenuItem specific = new JCheckBoxMenuItem(UCEAction.getAction("CMD_EDIT_SPECIFIC"));
		// Registered under MENU_ITEM_CLASS so UCEAction can reach this check box by the same
		// command key used for its action.
		UCEAction.putComponent("CMD_EDIT_SPECIFIC", UCEAction.MENU_ITEM_CLASS, specific);
		menu.add(specific);

		add(menu);
	}  // setupEditMenu


	private void setupToolsMenu()
	{
		JMenu menu = new JMenu("Tools");

		// item Switch to the TDE
		//
		menu.add(new JMenuItem(UCEAction.getAction("CMD_TOOLS_START_TDE")));

		JMenu subMenu = new JMenu("Editor Configuration");
		
		subMenu.add(new JMenuItem(UCEAction.getAction("CMD_TOOLS_START_CFG_C")));
		subMenu.add(new JMenuItem(UCEAction.getAction("CMD_TOOLS_START_CFG_PY")));
		subMenu.add(new JMenuItem(UCEAction.getAction("CMD_TOOLS_START_CFG_PR")));

		
		add(menu);
	}  // setupToolsMenu


	private void setupOptionsMenu()
	{
		JMenu menu = new JMenu("Editor");

		// item Settings
		//
		JMenuItem item = new JMenuItem("Settings...");
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
    	        // The owning window is looked up at click time, because during construction the
    	        // menu bar has no parent frame yet.
    	        new ConfigDialog((JFrame)SwingUtilities.windowForComponent(UCEMenuBar.this),
    	        		1).showDialog();
			}
		});
		menu.add(item);

		add(menu);
	}  // setupOptionsMenu


	private void setupHelpMenu()
	{
		JMenu menu = new JMenu("Help");

		// item Usercode
		//
		JMenuItem item = new JMenuItem(UCEAction.getAction("CMD_HELP_USERCODE"));
		menu.add(item);


		// Separators group the items by their action keys: usercode help, help on starting and
		// using the editor, and help on entering C code or script commands.
		menu.addSeparator();

		item = new JMenuItem(UCEAction.getAction("CMD_HELP_STARTING_THE_UCE"));
		menu.add(item);


		item = new JMenuItem(UCEAction.getAction("CMD_HELP_USING_THE_UCE"));
		menu.add(item);


		menu.addSeparator();

		// item Enter C Code
		//
		item = new JMenuItem(UCEAction.getAction("CMD_HELP_ENTER_C_CODE"));
		menu.add(item);

		// item Enter Script Commands
		//
		item = new JMenuItem(UCEAction.getAction("CMD_HELP_ENTER_SCRIPT_COMMANDS"));
		menu.add(item);

		add(menu);
	}  // setupHelpMenu


}  // UCEMenuBar
