/*
 * Modal dialog that shows a message, with an optional icon, and one button per given name.
 * execute() shows the dialog and blocks until it is hidden, then returns the name of the button
 * that was pressed. Each button's action command is its name, so actionPerformed stores that name
 * and hides the dialog, which lets execute() return.
 */
package com.obbebex.dt.gui;

import com.obbebex.dt.utils.CompUt;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class DtOptionDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = -6235588420262671258L;
	private JButton buttons[];
    private String result;
    
    public DtOptionDialog(JFrame parent, Icon icon, String title,
            String message, String buttonNames[])
    {
        // Passing true makes the dialog modal, which makes setVisible in execute() block.
        super(parent, title, true);
        setResizable(false);
        setLayout(new BorderLayout());
        buttons = new JButton[buttonNames.length];
        JPanel p1 = new JPanel();
        JLabel label = new JLabel(message);
        if (icon != null)
            label.setIcon(icon);
        p1.add(label);
        p1.setBorder(new EmptyBorder(20, 20, 20, 20));
        JPanel p2 = new JPanel();
        for (int i = 0; i < buttonNames.length; i++)
        {
            buttons[i] = new JButton(buttonNames[i]);
            buttons[i].addActionListener(this);
            // The action command is the button label, so the name of the pressed button becomes
            // the result.
            buttons[i].setActionCommand(buttonNames[i]);
            // Every button gets a 70x25 size through CompUt.
            CompUt.sizeComponent(buttons[i],
            		new Dimension(70,25), false);
            p2.add(buttons[i]);
        }

        getContentPane().add(p1, BorderLayout.NORTH);
        getContentPane().add(p2, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
    }

    public void actionPerformed(ActionEvent e)
    {
        // Hiding the dialog ends the blocking setVisible call in execute().
        result = e.getActionCommand();
        setVisible(false);
    }

    /**
     * Returns the pressed button's name. If the window is closed without a button press, result
     * keeps its earlier value, which is null on the first call.
     */
    public String execute()
    {
        setVisible(true);
        return result;
    }
    
}
