/*
 * Callback through which one handler receives each ClickEvent.
 */
package com.obbebex.tessy.coverageviewer.listeners;

public interface ClickListener {	    
    public void handleClickEvent(ClickEvent obj);
}
