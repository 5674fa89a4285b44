/*
 * Carries a clipboard change: its source service, the selection and the cut flag.
 */
package com.obbebex.tessy.ui.commons.service;

import org.eclipse.jface.viewers.ISelection;

public interface ClipboardEvent {
    public ClipboardService getSource();
    public ISelection getSelection();
    public boolean isCut();
}
