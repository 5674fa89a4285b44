/*
 * Builds Swing menu bars, toolbars and popup menus from a ResourceBundle. A key's value is a
 * whitespace-separated list of item keys. Each item key is looked up again under the Label@,
 * Image@, Tooltip@, Mnemo@ and Action@ prefixes to configure its component. For example, with
 * "bar=file" and "file=open - quit", fillUp(menuBar, "bar") builds a menu "file" whose popup holds
 * open, a separator and quit. Items take their Action from the inherited registry, which the
 * constructor fills before any building happens.
 */
package com.obbebex.swing.guibuilder;

import java.awt.Component;
import java.awt.Dimension;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class SimpleGUIBuilder extends ActionRegistry{

    public static final String actionPrefix = "Action@";

    public static final String imagePrefix = "Image@";

    public static final String labelPrefix = "Label@";

    public static final String tipPrefix = "Tooltip@";

    public static final String mnemoPrefix = "Mnemo@";

    private static final Logger logger = Logger.getLogger(SimpleGUIBuilder.class.getName());

    /**
     * The actions are registered here so that they can be found by name when items are configured
     * later.
     */
    public SimpleGUIBuilder(ResourceBundle resource, Action[] actions) {
        super(resource);
        super.putActions(actions);
    }

    /**
     * Each token becomes either a spacer or a whole menu, and building that menu recursively fills
     * its popup from the token's own key. Note that "-" gives a 5x5 gap here, not a separator.
     */
    public void fillUp(JMenuBar menu, String itemStr){

        String[] elements = this.tokenize(this.getResourceString(itemStr));
        for (int i = 0; i < elements.length; i++) {
            Component item;
            item = this.createStrutOrGlue(elements[i]);
            if(item == null) item = this.createMenu(elements[i]);

            if(item != null) menu.add(item);
        }
    }

    /**
     * In a toolbar, "-" and "|" become spacing and every other token becomes a button.
     */
    public void fillUp(JToolBar toolbar, String itemStr){

        String[] elements = this.tokenize(this.getResourceString(itemStr));
        for (int i = 0; i < elements.length; i++) {
            Component item;
            item = this.createStrutOrGlue(elements[i]);
            if(item == null) item = this.createToolbarButton(elements[i]);

            if(item != null) toolbar.add(item);
        }
    }

    /**
     * Popups are the only place where "-" becomes a real separator line. Every other token becomes
     * an Action-bound menu item.
     */
    public void fillUp(JPopupMenu popupmenu, String itemStr){
        String[] elements = this.tokenize(this.getResourceString(itemStr));
        for (int i = 0; i < elements.length; i++) {
            if(elements[i].equals("-"))
                popupmenu.addSeparator();
            else {
                JMenuItem item = this.createMenuItem(elements[i]);
                if(item != null) popupmenu.add(item);
            }
        }
    }

    /**
     * A menu uses its key three ways: Label@key for its title, the usual prefixes for its
     * decoration, and the bare key as the list of its own items.
     */
    protected JMenu createMenu(String key){
        JMenu menu = new JMenu(this.getResourceString(labelPrefix + key));
        this.configureFromResource(menu, key);
        this.fillUp(menu.getPopupMenu(), key);
        return menu;
    }

    protected JMenuItem createMenuItem(String key){
        JMenuItem menuItem = new JMenuItem();
        // The Action is bound first because setAction copies the Action's name, icon and other
        // properties onto the item. The bundle values applied next then override those where
        // present.
        this.configureActionFromResource(menuItem, key);
        this.configureFromResource(menuItem, key);
        return menuItem;
    }

    protected JButton createToolbarButton(String key){
        JButton button = new JButton();
        this.configureActionFromResource(button, key);
        this.configureFromResource(button, key);
        // buttons with an icon show no text
        if(button.getIcon() != null){
            // Setting the client property as well keeps the text hidden when the bound Action's
            // name later changes.
            button.setText(null);
            button.putClientProperty("hideActionText", Boolean.TRUE);
        }

        return button;
    }

    /**
     * The bundle value is treated as a resource path for the system class loader. The result is
     * null when the key is missing or no such resource exists.
     */
    protected URL getResource(String resourceKey){
        String s = this.getResourceString(resourceKey);
        if(s != null)
            return ClassLoader.getSystemResource(s);
        else 
            return null;
    }

    protected String getResourceString(String nameKey){
        String s=null;
        try {
            s=  this.getResourceBundle().getString(nameKey);
        } catch (MissingResourceException e) {
            // missing keys yield null
        }
        return s;
    }

    /**
     * Each property is applied only when its bundle key exists, so anything the Action supplied
     * stays in place otherwise.
     */
    private void configureFromResource(AbstractButton ab, String key){
        String text = this.getResourceString(labelPrefix + key);
        if(text != null)
             ab.setText(text);

        URL url = this.getResource(imagePrefix + key);
        if(url != null)
             ab.setIcon(new ImageIcon(url));

        String tooltipText = this.getResourceString(tipPrefix + key);
        if(tooltipText != null)
             ab.setToolTipText(tooltipText);

        String temp = this.getResourceString(mnemoPrefix + key);
        // Only the first character becomes the mnemonic, and an empty value is ignored.
        if(temp != null && temp.length() != 0)
            ab.setMnemonic(temp.charAt(0));

    }

    /**
     * Returns whether an Action was bound. An item with no Action@ value, or whose named Action
     * the registry doesn't return, is left disabled. Only the first of these two cases is logged.
     */
    private boolean configureActionFromResource(AbstractButton ab, String key){
        Action action = null;

        String actionString = this.getResourceString(actionPrefix + key);
        if(actionString != null && actionString.length() != 0){
            action = this.getAction(actionString);
        } else {
            logger.log(Level.CONFIG, "disabling item {0}: no Action {1} defined in resource bundle", new Object[]{ key, actionString });
         }

        
        if(action == null){
            ab.setEnabled(false);
            return false;
        } else {
            ab.setAction(action);
            return true;
        }
    }

    private String[] tokenize(String s){
        // A missing list key gives an empty array, so fillUp then adds nothing.
        if(s == null) return new String[0];

        Vector v = new Vector();
        // Splits on the default StringTokenizer delimiters: space, tab, newline, carriage return
        // and form feed.
        StringTokenizer tokens = new StringTokenizer(s);
        while(tokens.hasMoreTokens())
            v.addElement(tokens.nextToken());
        String[] elements = new String[v.size()];
        for(int i = 0; i < elements.length; i++)
            elements[i] = (String)v.elementAt(i);
        return elements;
    }

    /**
     * Glue takes up the spare space in a bar, pushing every item after "|" to the far end.
     */
    protected Component createStrutOrGlue(String itemStr){
        if(itemStr.equals("-"))
            return Box.createRigidArea(new Dimension(5, 5));
        else if(itemStr.equals("|"))
                   return Box.createGlue();
        else
            return null;
    }


}
