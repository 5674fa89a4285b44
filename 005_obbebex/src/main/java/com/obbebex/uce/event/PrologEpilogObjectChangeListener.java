/*
 * Callback that receives PrologEpilogObjectChangeEvent through objectChanged.
 */
package com.obbebex.uce.event;

import java.util.EventListener;

public interface PrologEpilogObjectChangeListener extends EventListener {

    public void objectChanged (PrologEpilogObjectChangeEvent event);
}
