/*
 * Shows the main frame, then expands the tree, focuses editor1 and hides editor2's caret in a
 * later event-thread task. Static helpers choose the editor pane for the tree's current section
 * and return that pane's editor. The class also holds the four shared Editor instances and gives
 * access to the preferences root.
 */
package com.obbebex.uce.gui;

import com.obbebex.uce.ApplPrefs;

import java.util.HashMap;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

public class UCEApplication
{
    public static Preferences getPreferences()
    {
        return ApplPrefs.userPrefsRoot;
    }

    public UCEApplication()
    {
        UCEFrame.THIS.setVisible(true);
        // invokeLater runs this after the events already queued by showing the frame, so the tree
        // and editors exist on screen when expanded and focused.
        SwingUtilities.invokeLater(new Runnable(){
            public void run()
            {
                UCETree.THIS.expandAll();
                editor1.requestFocus();
                editor1.grabFocus();
                editor2.setCaretVisible(false);
            }});
    }

    public static UCEEditorPane getEditorPane()
    {
        UCEEditorPane pane = null;
        try
        {
            // section 1: stub functions, section 2: declarations
            if(UCETree.getSection() == 1)
            {
                pane = UCEStubfunctionPane.THIS;
            }
            else if(UCETree.getSection() == 2)
            {
                pane = UCEDeclarationPane.THIS;
            }
            else
            {
                pane = UCECodeLanguagePane.THIS;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            pane = null;
        }
        return pane;
    }

    public static Editor getActiveEditor()
    {
        Editor activeEditor = null;
        try
        {
            // A null pane from getEditorPane makes this call throw NullPointerException, which is
            // caught, so callers get null either way.
            activeEditor = getEditorPane().getEditorComponent();
        }
        catch(Exception e)
        {
            activeEditor  = null;
        }
        return activeEditor;
    }

    /**
     * All four editors are created once, when the class is first loaded, each with its own empty
     * map.
     */
    public static final Editor editor1 = new Editor(new HashMap(), 1, false);
    public static final Editor editor2 = new Editor(new HashMap(), 1, false);

    public static final Editor editor3 = new Editor(new HashMap(), 1, false);

    public static final Editor editor4 = new Editor(new HashMap(), 1, false);
}
