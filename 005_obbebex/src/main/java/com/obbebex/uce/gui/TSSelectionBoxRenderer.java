/*
 * List renderer that reuses one opaque label, showing each value's toString in black on white, or
 * white on blue when selected; without setOpaque the background colour would not paint.
 */
package com.obbebex.uce.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class TSSelectionBoxRenderer extends JLabel implements ListCellRenderer
{

    public TSSelectionBoxRenderer()
    {
        this.setOpaque(true);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        setText(value.toString());
        setBackground(isSelected ? Color.blue : Color.white);
        setForeground(isSelected ? Color.white : Color.black);
        return this;
    }
}
