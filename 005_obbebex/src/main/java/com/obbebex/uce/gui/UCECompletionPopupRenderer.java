/*
 * Draws every completion entry with this one reused JLabel, showing the value's toString text.
 * Selected entries are white on blue; all others are black on white.
 */
package com.obbebex.uce.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * 
 * This class implements the rendering of the Key-Completion popup elements
 * for the Usercode Editor.
 * 
 * 
 */
public class UCECompletionPopupRenderer extends JLabel implements ListCellRenderer
{
    public UCECompletionPopupRenderer()
    {
        super();
        // A JLabel paints no background unless it is opaque, so without this the background
        // colours set per cell would not show.
        setOpaque(true);
    }

    public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus )
    {
        setText( value.toString() );
        setBackground( isSelected ? Color.blue : Color.white );
        setForeground( isSelected ? Color.white : Color.black );
        return this;
    }
}
