/*
 * Flat toolbar button of fixed 26x26 pixels that draws a raised bevel on hover and a lowered one
 * while pressed, and can act as a toggle when selectable. It registers itself as the only Swing
 * action listener and keeps outside listeners in its own set, so its lock rules decide whether
 * they run. The public size setters do nothing, so only init, calling super, sets the size.
 */
package com.obbebex.uce.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.BevelBorder;

public class JToolBarButton extends JButton implements MouseListener, ActionListener
{
    public JToolBarButton(String text)
    {
        super(text);
        init();
    }


    public JToolBarButton(Icon icon)
    {
        super(icon);
        init();
    }


    public JToolBarButton(String text, Icon icon)
    {
        super(text, icon);
        init();
    }


    private void init()
    {
        // Goes through super because this class's size setters are no-ops.
        Dimension buttonSize = new Dimension(26, 26);
        super.setSize(26, 26);
        super.setPreferredSize(buttonSize);
        super.setMinimumSize(buttonSize);
        super.setMaximumSize(buttonSize);
        setBorder(BorderFactory.createEmptyBorder());

        // Registers this button with JButton directly; the overridden addActionListener only fills
        // fListeners.
        super.addActionListener(this);
        // Any constructor text is dropped, leaving an icon-only button.
        super.setText(null);
        addMouseListener(this);
        setRequestFocusEnabled(false);
    }

    
    public void setSize(int width, int height) {}

    public void setSize(Dimension size) {}

    public void setPreferredSize(Dimension size) {}

    public void setMinimumSize(Dimension size) {}

    public void setMaximumSize(Dimension size) {}
    

    public boolean isFocusable()
    {
        return false;
    }


    /**
     * super.setAction sets the action's name as text, so it is cleared again; the tooltip comes
     * from the "LongDescription" key.
     */
    public void setAction(Action action)
    {
        super.setAction(action);
        super.setText(null);
        if (null != action.getValue("LongDescription"))
            super.setToolTipText(action.getValue("LongDescription").toString());
    }

    
    public void setLockedAction(boolean lockedAction)
    {
        fLockedAction = lockedAction;
    }


    public void addActionListener(ActionListener l)
    {
        // A HashSet ignores duplicates, and listeners are called in no fixed order.
        fListeners.add(l);
    }


    public void removeActionListener(ActionListener l)
    {
        fListeners.remove(l);
    }

    
    public void setSelectable(boolean selectable)
    {
        fSelectable = selectable;
    }
    
    
    /**
     * Ignored unless setSelectable(true) was called first.
     */
    public void setSelected(boolean pressed)
    {
        if (fSelectable)
            setPressed(pressed);
    }
    
    
    public boolean isSelected()
    {
        return (fSelectable) ? fPressed : false;
    }
    
    
    public void setLocked(boolean locked)
    {
        fLocked = locked;
    }
    
    
    public boolean getLocked()
    {
        return fLocked;
    }


    private void setPressed(boolean pressed)
    {
        fPressed = pressed;
        if (fPressed)
        {
            setBackground(fPressedBackgroundColor);
            setBorder(new ButtonBorder(BevelBorder.LOWERED));
        }
        else
        {
            // Reads the parent's background, so the button must be in a container when unpressed.
            setBackground(getParent().getBackground());
            setBorder(BorderFactory.createEmptyBorder());
        }
    }


    /**
     * Locked without a locked action: nothing happens. Locked with one: listeners run, toggle
     * state unchanged. Unlocked and selectable: toggles, then listeners run.
     */
    public void actionPerformed(ActionEvent event)
    {
        if (fLocked && !fLockedAction)
            return;

        if (fSelectable && !fLocked)
            setPressed(!fPressed);

        Iterator it = fListeners.iterator();
        while (it.hasNext())
        {
            ((ActionListener) it.next()).actionPerformed(event);
        }
    }


    public void mouseEntered(MouseEvent e)
    {
        if (isEnabled() && !fPressed)
            setBorder(new ButtonBorder(BevelBorder.RAISED));
    }


    public void mouseExited(MouseEvent e)
    {
        if (!fPressed)
            setBorder(BorderFactory.createEmptyBorder());
    }

    
    public void mouseClicked(MouseEvent e) {}
        

    public void mousePressed(MouseEvent e)
    {
        // Consuming the press blocks a locked button unless it allows a locked action.
        if (fLocked && !fLockedAction)
            e.consume();
    }


    public void mouseReleased(MouseEvent e) {}


    private class ButtonBorder extends BevelBorder
    {
        private ButtonBorder(int bevelType)
        {
            super(bevelType);

        }


        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
        {
            // Raised draws white top and left edges with gray bottom and right; lowered swaps the
            // colours.
            if (this.bevelType == BevelBorder.RAISED)
            {
                g.setColor(Color.white);
                g.drawLine(x, y, x + width, y);
                g.drawLine(x, y, x, y + height);

                g.setColor(Color.gray);
                g.drawLine(x + width - 1, y, x + width - 1, y + height);
                g.drawLine(x, y + height - 1, x + width, y + height - 1);
            }
            else
            {
                g.setColor(Color.gray);
                g.drawLine(x, y, x + width, y);
                g.drawLine(x, y, x, y + height);

                g.setColor(Color.white);
                g.drawLine(x + width - 1, y, x + width - 1, y + height);
                g.drawLine(x, y + height - 1, x + width, y + height - 1);
            }
        }

    }

    /**
     * One shared pressed colour for all buttons.
     */
    private static Color fPressedBackgroundColor = new Color(220, 220, 220);
    private boolean fPressed = false;
    private boolean fSelectable = false;
    private boolean fLocked = false;
    private boolean fLockedAction = false;

    private Set fListeners = new HashSet();
}
