/*
 * Callback that receives EditorChangeEvent through editorChanged.
 */
package com.obbebex.uce.event;

import java.util.EventListener;

public interface EditorChangeListener extends EventListener {

    public void editorChanged (EditorChangeEvent event);
}
