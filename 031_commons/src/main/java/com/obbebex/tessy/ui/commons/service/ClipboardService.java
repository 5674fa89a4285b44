/*
 * Declares an in-application clipboard contract: a selection copied together with a cut flag,
 * accessors for it and its elements, clearing, and registration of change listeners.
 */
package com.obbebex.tessy.ui.commons.service;

import java.util.List;

import org.eclipse.jface.viewers.ISelection;

public interface ClipboardService {

    public void copy(ISelection selection, boolean cut);
    public boolean isCut();
    public ISelection getSelection();

    public List<?> getElements();

    public void clear();

    public void addClipboardListener(ClipboardListener listener);
    public void removeClipboardListener(ClipboardListener listener);
}
