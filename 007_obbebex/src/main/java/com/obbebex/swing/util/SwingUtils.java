/*
 * Debugging helpers that print a component's key bindings to standard output. One lists each
 * action-map key with that action's name and command key. The other lists each keystroke of one
 * input map with the action-map key it is bound to.
 */
package com.obbebex.swing.util;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class SwingUtils {
    
    /**
     * Private constructor, since the class only holds static helpers.
     */
    private SwingUtils() {};
    
    
    public static void dumpComponentActions( JComponent c, String prefix ) {
        ActionMap am = c.getActionMap();
        Object[] keys = am.allKeys();
        // allKeys also includes keys from parent maps, and the null check skips a map that yields
        // no keys.
        if (keys != null) {
            for( int i = 0 ; i < keys.length; i++ ) {
                Action a = am.get( keys[i] );               
                System.out.println( 
                    prefix
                    + "map key=" 
                    + keys[ i ] 
                    + ", Action.NAME=" + a.getValue( Action.NAME)
                    + ", ACTION_COMMAND_KEY=" + a.getValue( Action.ACTION_COMMAND_KEY)

                    +" \t" + a.toString() );
            }
        }
    }

    /**
     * The condition argument is a JComponent input map condition such as WHEN_FOCUSED, not a count.
     */
    public static void dumpComponentInputMap( JComponent c, int condition, String prefix ) {
        // getInputMap throws IllegalArgumentException for a value that is not one of the
        // JComponent conditions.
        InputMap im = c.getInputMap( condition );
        KeyStroke[] inputs = im.allKeys();
        if (inputs != null) {
            for( int i = 0 ; i < inputs.length; i++ ) {
                Object actName = im.get( inputs[i] );               
                System.out.println( prefix + "map key=" + inputs[ i ] 
                    + ", "+"\t binding=" + actName );
            }
        }
    }    

}
