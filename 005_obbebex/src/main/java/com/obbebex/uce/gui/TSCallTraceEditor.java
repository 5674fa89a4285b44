/*
 * Builds a horizontal panel with three parts: the shared call-trace table in a scroll pane titled
 * "Expected Call Trace" on the left, a column of four buttons in the middle, and the shared list
 * of traceable functions titled "Available Functions" on the right. The left scroll pane is also
 * its own drop target. It forwards every drag-and-drop event, and every mouse press on its own
 * area, to the shared CallTraceTable, so the table handles them even where its rows do not fill
 * the viewport. The buttons get their behaviour from actions that UCEAction looks up by command
 * key, and each button is registered back under the same key.
 */
package com.obbebex.uce.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TSCallTraceEditor extends JPanel
{
    public TSCallTraceEditor()
    {
        super();
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        // Both views are process-wide shared instances, and a Swing component can have only one
        // parent, so building a second editor moves the same table and list into the new scroll
        // panes.
        ScrollPaneWrapper scrollPane = new ScrollPaneWrapper(CallTraceTable.getSharedInstance());
        // The wrapper is both the component and the listener, so drops are received over the whole
        // scroll pane, including the viewport space below the last row; the DropTarget attaches
        // itself to the component, so the new object need not be stored.
        new DropTarget(scrollPane, scrollPane);
        scrollPane.setPreferredSize(new Dimension(350, 500));
        scrollPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Expected Call Trace"));
        // A white, opaque viewport makes the empty area below the rows match the table instead of
        // showing the panel colour.
        scrollPane.getViewport().setBackground(Color.WHITE);
        scrollPane.getViewport().setOpaque(true);
        // Presses that hit the scroll pane rather than the table go to the table's mousePressed
        // with the event unchanged, so their coordinates are relative to the scroll pane, not to
        // the table.
        scrollPane.addMouseListener(new MouseAdapter()
        {

            @Override public void mousePressed(MouseEvent e)
            {
                CallTraceTable.getSharedInstance().mousePressed(e);
            }

        });
        add(scrollPane);
        // Under the X_AXIS BoxLayout, the order of the add calls fixes the left-to-right order:
        // trace, buttons, functions.
        add(createControlPanel());
        JScrollPane scrollPane2 = new JScrollPane(TraceableFunctionsList.getSharedInstance());
        scrollPane2.setPreferredSize(new Dimension(350, 500));
        scrollPane2.getViewport().setBackground(Color.WHITE);
        scrollPane2.getViewport().setOpaque(true);
        scrollPane2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Available Functions"));
        add(scrollPane2);
    }

    private JPanel createControlPanel()
    {
        JPanel jPanel = new JPanel();
        jPanel.setLayout(new BoxLayout(jPanel, BoxLayout.Y_AXIS));
        // Glue above and below the grid centres the buttons vertically; the grid's maximum size of
        // 25 by 64 keeps BoxLayout from stretching it.
        jPanel.add(Box.createVerticalGlue());
        // GridLayout(7, 0) means seven rows and as many columns as needed; four buttons plus three
        // 20-pixel struts fill exactly seven cells, so the grid is one column wide.
        JPanel jControlPanel = new JPanel(new GridLayout(7, 0));
        jControlPanel.setMaximumSize(new Dimension(25, 64));
        JButton jButton = new JButton(UCEAction.getAction("CMD_LIFT_FUNC_IN_TRACE"));
        // The action supplies the handler and enabled state; clearing the text keeps the action's
        // name from widening a 20-by-20 button.
        jButton.setText("");
        jButton.setPreferredSize(new Dimension(20, 20));
        // The button is registered under its command key together with the JButton class; the
        // class is resolved once through class$ and cached in jButtonClass.
        UCEAction.putComponent("CMD_LIFT_FUNC_IN_TRACE", jButtonClass == null ? (jButtonClass = class$("javax.swing.JButton")) : jButtonClass, jButton);
        jControlPanel.add(jButton);
        jControlPanel.add(Box.createVerticalStrut(20));
        jButton = new JButton(UCEAction.getAction("CMD_ADD_FUNC_TO_TRACE"));
        jButton.setText("");
        jButton.setPreferredSize(new Dimension(20, 20));
        UCEAction.putComponent("CMD_ADD_FUNC_TO_TRACE", jButtonClass == null ? (jButtonClass = class$("javax.swing.JButton")) : jButtonClass, jButton);
        jControlPanel.add(jButton);
        jControlPanel.add(Box.createVerticalStrut(20));
        jButton = new JButton(UCEAction.getAction("CMD_REMOVE_FUNC_FROM_TRACE"));
        jButton.setText("");
        jButton.setPreferredSize(new Dimension(20, 20));
        UCEAction.putComponent("CMD_REMOVE_FUNC_FROM_TRACE", jButtonClass == null ? (jButtonClass = class$("javax.swing.JButton")) : jButtonClass, jButton);
        jControlPanel.add(jButton);
        jControlPanel.add(Box.createVerticalStrut(20));
        jButton = new JButton(UCEAction.getAction("CMD_DROP_FUNC_IN_TRACE"));
        jButton.setText("");
        jButton.setPreferredSize(new Dimension(20, 20));
        UCEAction.putComponent("CMD_DROP_FUNC_IN_TRACE", jButtonClass == null ? (jButtonClass = class$("javax.swing.JButton")) : jButtonClass, jButton);
        jControlPanel.add(jButton);
        jPanel.add(jControlPanel);
        jPanel.add(Box.createVerticalGlue());
        return jPanel;
    }

    /**
     * Loads a class by name; a ClassNotFoundException becomes a NoClassDefFoundError carrying it
     * as cause, and the outer catch throws that error on unchanged.
     */
    static Class class$(String s)
    {
        try
        {
            try
            {
                return Class.forName(s);
            }
            catch (ClassNotFoundException classnotfoundexception)
            {
                throw new NoClassDefFoundError().initCause(classnotfoundexception);
            }
        }
        catch (Throwable throwable)
        {
            throw rethrow$(throwable);
        }
    }

    // rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Cache for the JButton class, null until the first button is registered.
     */
    static Class jButtonClass;

    /**
     * Every DropTargetListener callback is passed unchanged to the shared CallTraceTable, so all
     * drop logic lives in the table.
     */
    public class ScrollPaneWrapper extends JScrollPane implements DropTargetListener
    {
        public ScrollPaneWrapper(Component component)
        {
            super(component);
        }

        public void drop(DropTargetDropEvent event)
        {
            CallTraceTable.getSharedInstance().drop(event);
        }

        public void dragEnter(DropTargetDragEvent dtde)
        {
            CallTraceTable.getSharedInstance().dragEnter(dtde);
        }

        public void dragExit(DropTargetEvent dte)
        {
            CallTraceTable.getSharedInstance().dragExit(dte);
        }

        public void dragOver(DropTargetDragEvent dtde)
        {
            CallTraceTable.getSharedInstance().dragOver(dtde);
        }

        public void dropActionChanged(DropTargetDragEvent dtde)
        {
            CallTraceTable.getSharedInstance().dropActionChanged(dtde);
        }
    }

}
