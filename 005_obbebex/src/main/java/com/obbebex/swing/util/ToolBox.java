/*
 * Static Swing helpers that show error dialogs and load image icons from the classpath.
 */
package com.obbebex.swing.util;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ToolBox
{
    //
    // ---- static methods ----
    //


    private ToolBox()
    {
    }

    public static void showErrorDialog(Component parent, String title, String headline, String detail)
    {
        Icon icon = null;
        Object message = detail;
        // Details longer than 100 characters go into a read-only text area of 5 rows by 80 columns
        // inside a scroll pane, with word wrapping, so long text wraps and scrolls.
        if(detail.length() > 100)
        {
            JTextArea ta = new JTextArea(detail, 5, 80);
            ta.setEditable(false);
            ta.setWrapStyleWord(true);
            ta.setLineWrap(true);
            message = new JScrollPane(ta);
        }
        // With a headline, the message becomes an array, which JOptionPane shows as stacked rows:
        // first the headline in bold tags, then the detail.
        if(headline != null) message = new Object[] { ("<b>" + headline + "</b>"), message };
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE, icon);
    }

    public static ImageIcon getImageIcon(String resource)
    {
        try
        {
            // Any failure, including a missing resource that leaves the URL null, yields null
            // instead of an exception.
            return new ImageIcon(ClassLoader.getSystemClassLoader().getResource(resource));
        }
        catch(Exception e)
        {
            return null;
        }
    }
}
