/*
 * Callback pair that is notified with a FlowBlockEvent when a block expands or collapses.
 */
package com.obbebex.tessy.coverageviewer.listeners;

public interface FlowBlockListener {	    
    public void blockExpanded(FlowBlockEvent obj);
    public void blockCollapsed(FlowBlockEvent obj);
}
