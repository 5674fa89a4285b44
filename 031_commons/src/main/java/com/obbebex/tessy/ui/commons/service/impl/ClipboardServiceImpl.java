package com.obbebex.tessy.ui.commons.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

import com.obbebex.tessy.ui.commons.service.ClipboardEvent;
import com.obbebex.tessy.ui.commons.service.ClipboardListener;
import com.obbebex.tessy.ui.commons.service.ClipboardService;

/**
 * The clipboard of the program's objects: the selection last copied or cut, until it is cleared
 * or replaced. Listeners hear of every change.
 */
public class ClipboardServiceImpl implements ClipboardService {

    private final List<ClipboardListener> listeners = new CopyOnWriteArrayList<ClipboardListener>();
    private ISelection selection = StructuredSelection.EMPTY;
    private boolean cut;

    @Override
    public void copy(ISelection selection, boolean cut) {
        synchronized (this) {
            this.selection = selection == null ? StructuredSelection.EMPTY : selection;
            this.cut = cut;
        }
        fireChanged();
    }

    @Override
    public synchronized boolean isCut() {
        return cut;
    }

    @Override
    public synchronized ISelection getSelection() {
        return selection;
    }

    @Override
    public synchronized List<?> getElements() {
        return selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).toList()
                : Collections.emptyList();
    }

    @Override
    public void clear() {
        copy(StructuredSelection.EMPTY, false);
    }

    @Override
    public void addClipboardListener(ClipboardListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeClipboardListener(ClipboardListener listener) {
        listeners.remove(listener);
    }

    private void fireChanged() {
        final ISelection selection;
        final boolean cut;
        synchronized (this) {
            selection = this.selection;
            cut = this.cut;
        }
        ClipboardEvent event = new ClipboardEvent() {
            @Override
            public ClipboardService getSource() {
                return ClipboardServiceImpl.this;
            }

            @Override
            public ISelection getSelection() {
                return selection;
            }

            @Override
            public boolean isCut() {
                return cut;
            }
        };
        for (ClipboardListener listener : listeners) {
            listener.clipboardChanged(event);
        }
    }
}
