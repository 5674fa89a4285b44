/*
 * Receives each clipboard change as a ClipboardEvent through one callback.
 */
package com.obbebex.tessy.ui.commons.service;

public interface ClipboardListener {
    public void clipboardChanged(ClipboardEvent event);
}
