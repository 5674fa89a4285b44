/*
 * Event that carries a Swing DefaultMutableTreeNode with its source. The same event type goes to
 * the prolog, epilog and ctrace callbacks, so the method called tells the receiver which kind
 * changed.
 */
package com.obbebex.uce.event;

import java.util.EventObject;

import javax.swing.tree.DefaultMutableTreeNode;

public class PrologEpilogNodeChangeEvent extends EventObject {

    private DefaultMutableTreeNode fNode;
    private String eventDescription;


    public PrologEpilogNodeChangeEvent(Object source, DefaultMutableTreeNode node)
    {
        super(source);
        fNode = node;
    }

    public String getEventDescription () {
    	return eventDescription;
    }

    public DefaultMutableTreeNode getNode () {
        return fNode;
    }
}
