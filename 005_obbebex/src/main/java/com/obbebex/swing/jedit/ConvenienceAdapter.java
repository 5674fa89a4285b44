/*
 * One shared KeyListener routes Enter and Escape presses to a handler registered for the source
 * component in a static map. getSharedAdapter records the pairing and returns the single instance.
 * The caller still has to add that instance as a key listener on the same component. Other keys,
 * and components that were never registered, are ignored.
 */
package com.obbebex.swing.jedit;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;

import javax.swing.JComponent;

public class ConvenienceAdapter implements KeyListener {

    private static final ConvenienceAdapter THIS = new ConvenienceAdapter();

    private static final HashMap MAP = new HashMap();

    /**
     * Registering the same component again replaces its handler.
     */
    public static ConvenienceAdapter getSharedAdapter(JComponent src, ConvenienceHandler handler){
        MAP.put(src, handler);
        return THIS;
    }

    public void keyPressed(KeyEvent e) {

        int keyCode = e.getKeyCode();
        // keyPressed calls only handleEnter and handleEscape. It does not call handleAltF4.
        if(MAP.containsKey(e.getSource())){
            if(keyCode == KeyEvent.VK_ENTER){
                ((ConvenienceHandler)MAP.get(e.getSource())).handleEnter(((JComponent)e.getSource()));
            } else if(keyCode == KeyEvent.VK_ESCAPE){
                ((ConvenienceHandler)MAP.get(e.getSource())).handleEscape(((JComponent)e.getSource()));
            }
        }
    }

    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e){}

    public interface ConvenienceHandler {

        public void handleEscape(JComponent src);

        public void handleAltF4(JComponent src);

        public void handleEnter(JComponent src);
    }

}
