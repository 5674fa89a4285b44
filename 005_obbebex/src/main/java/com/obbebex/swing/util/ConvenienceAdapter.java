/*
 * Routes Enter and Escape key presses from registered Swing components to a handler chosen per
 * component. Callers register a component with its handler and get back one shared listener
 * instance, which they attach to that component as a KeyListener. On each key press the listener
 * looks up the event source in a static map and calls the matching handler method.
 */
package com.obbebex.swing.util;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;

import javax.swing.JComponent;

public class ConvenienceAdapter implements KeyListener
{
    //enter: 10
    //escape: 27
    static private final ConvenienceAdapter THIS = new ConvenienceAdapter();
    /**
     * Keyed by component, so registering the same component again replaces its handler.
     */
    static private final HashMap MAP = new HashMap();

    public static ConvenienceAdapter getSharedAdapter(JComponent textField, ConvenienceHandler handler)
    {
        MAP.put(textField, handler);
        return THIS;
    }
        

    public void keyPressed(KeyEvent e)
    {
        int keyCode = e.getKeyCode();
        // Key presses from components that were never registered are ignored, as are all keys
        // other than Enter and Escape.
        if(MAP.containsKey(e.getSource()) == true)
        {
            if(keyCode == KeyEvent.VK_ENTER)
            {
                ((ConvenienceHandler)MAP.get(e.getSource())).handleEnter((JComponent)e.getSource());
            }
            else if(keyCode == KeyEvent.VK_ESCAPE)
            {
                ((ConvenienceHandler)MAP.get(e.getSource())).handleEscape((JComponent)e.getSource());
            }
        }
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
    }

    //
    // ---- Inner Classes and such -----
    //

    public static interface ConvenienceHandler
    {
        public void handleEscape(JComponent source);

        public void handleAltF4(JComponent source);

        public void handleEnter(JComponent source);
    }
}
