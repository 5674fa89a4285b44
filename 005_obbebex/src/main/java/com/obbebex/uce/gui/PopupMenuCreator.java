package com.obbebex.uce.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Class for creating popup menus dynamically.
 * If a menu item was selected, all registered listeners are notified
 * with the action command of that menu item.
 */
public class PopupMenuCreator extends JPopupMenu
	implements ActionListener
{
	private static final long serialVersionUID = 3258130271491797305L;

	/** Interface definition for the listener of popup menu actions. */
	public interface PopupMenuActionListener
	{
		/** Called when a popup menu item was selected. */
		public void popupMenuActionPerformed(String e);
	}
	
	
	// fields ------------------------------------------------------------------------

	/** ArrayList to store PopupMenuActionListeners. */
	private final ArrayList listenerList;


	// construction ------------------------------------------------------------------

	public PopupMenuCreator()
	{
		listenerList = new ArrayList();
	}


	public PopupMenuCreator(String label)
	{
		super(label);
		listenerList = new ArrayList();
	}


	// methods ----------------------------------------------------------------------

	/**
	 * Registers a PopupMenuActionListener to be notified of popup menu actions.<br>
	 * If listener is null, no exception is thrown and no action is performed. 
	 * 
	 * @param listener The new PopupMenuActionListener
	 */
	public void addPopupMenuActionListener(PopupMenuActionListener listener)
	{
		if (listener != null)
		{
			listenerList.add(listener);
		}
	}


	/**
	 * Gets the action event from a popup menu item and passes its action command to all registered listeners.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Every item added through menuItem has this menu as its listener, so the source is always
		// a JMenuItem.
		JMenuItem menuItem = (JMenuItem)e.getSource(); 
		String actionCommand = menuItem.getActionCommand();
		
		for (Iterator iter = listenerList.iterator(); iter.hasNext();)
		{
			PopupMenuActionListener listener = (PopupMenuActionListener)iter.next();
			listener.popupMenuActionPerformed(actionCommand);
		}
	}

	/**
	 * Adds a menu item to this popup menu with the given name and action command.
	 */
	public final void menuItem(String name, String command)
	{
		JMenuItem menuItem = new JMenuItem(name);
		menuItem.addActionListener(this);
		menuItem.setActionCommand(command);
		add(menuItem);
	}


	/**
	 * Adds a menu item to this popup menu, using the name as action command.
	 */
	public final void menuItem(String name)
	{
		// Here the visible label is also the command string that listeners receive.
		menuItem(name, name);
	}
	
	/**
	 * Adds this popup menu to the given component.<br>
	 * The popup menu will be activated through a MouseListener on the component.
	 *  
	 */
	public void addTo(JComponent component)
	{
		// The menu is added as a child and also wired to a mouse listener. Calling this twice
		// registers two listeners.
		component.add(this);
		component.addMouseListener(getMouseListener());
	}
	
	/**
	 * Creates a MouseListener, that shows this popup menu on the component associated with this
	 * popup menu.
	 * 
	 */
	public MouseListener getMouseListener()
	{
		return new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// The check compares for equality, so the menu shows only on a plain right button
				// press. A right click with a modifier such as Shift or Ctrl does not open it.
				if (e.getModifiers() == InputEvent.BUTTON3_MASK)
				{

					show((JComponent)e.getSource(), e.getX(), e.getY());
				}
			}
		} ;
	}

}
