/*
 * Single-method callback that receives SelectionChangedEvent notifications.
 */
package com.obbebex.tessy.coverageviewer.listeners;

public interface SelectionListener {	    
    public void selectionChanged(SelectionChangedEvent obj);
}
