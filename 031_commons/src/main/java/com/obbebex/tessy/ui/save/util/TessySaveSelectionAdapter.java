/*
 * Sits between a viewer and the listeners of its selection, and passes a change on only after the
 * save prompt for the view id agreed. accepted holds the last selection passed on. A change the
 * user cancels is undone by setting accepted back on the viewer, with restoring set so that this
 * change made in code is not treated as a new one. Post-selection events go on only when they
 * match accepted, so a selection that was rolled back never reaches listeners.
 */
package com.obbebex.tessy.ui.save.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;

import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.ui.commons.service.TessySaveService;

/**
 * The selection provider of a view whose selection decides what other views edit: before a new
 * selection is passed on, the dirty save listeners tagged with the view's id are asked to save.
 * When the user cancels, the viewer goes back to the previous selection and nothing is passed on.
 */
public class TessySaveSelectionAdapter implements IPostSelectionProvider {

    private final StructuredViewer viewer;
    private final String viewId;
    private final List<ISelectionChangedListener> listeners = new CopyOnWriteArrayList<ISelectionChangedListener>();
    private final List<ISelectionChangedListener> postListeners = new CopyOnWriteArrayList<ISelectionChangedListener>();
    /**
     * Starts as the viewer's selection at construction, so that first selection is never passed
     * on.
     */
    private ISelection accepted;
    /**
     * True only while the rollback sets the viewer's selection, which raises change events that
     * must be ignored.
     */
    private boolean restoring;

    public TessySaveSelectionAdapter(StructuredViewer viewer, String viewId) {
        this.viewer = viewer;
        this.viewId = viewId;
        this.accepted = viewer.getSelection();
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                handleSelectionChanged(event.getSelection());
            }
        });
        viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // A post event for a refused selection differs from accepted and is dropped.
                if (!restoring && event.getSelection().equals(accepted)) {
                    fire(postListeners, event.getSelection());
                }
            }
        });
    }

    private void handleSelectionChanged(ISelection selection) {
        // Selecting the accepted selection again raises no prompt and no event; the check uses
        // equals, so an equal new selection object counts as the same one.
        if (restoring || selection.equals(accepted)) {
            return;
        }
        // querySave returns false on Cancel or on a failed save; No returns true, so the selection
        // goes through without saving.
        if (!Services.require(TessySaveService.class).querySave(viewId, false)) {
            restoring = true;
            try {
                viewer.setSelection(accepted, true);
            } finally {
                // Resets the flag even if setSelection throws.
                restoring = false;
            }
            return;
        }
        accepted = selection;
        fire(listeners, selection);
    }

    private void fire(List<ISelectionChangedListener> targets, ISelection selection) {
        // Events give this adapter as their source, not the viewer.
        SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
        for (ISelectionChangedListener listener : targets) {
            listener.selectionChanged(event);
        }
    }

    @Override
    public ISelection getSelection() {
        // Reads the viewer directly, so while the prompt is open it already returns the new, not
        // yet accepted selection.
        return viewer.getSelection();
    }

    @Override
    public void setSelection(ISelection selection) {
        // Goes through the viewer, so the change events above run and the save prompt applies to
        // selections set in code too.
        viewer.setSelection(selection, true);
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addPostSelectionChangedListener(ISelectionChangedListener listener) {
        postListeners.add(listener);
    }

    @Override
    public void removePostSelectionChangedListener(ISelectionChangedListener listener) {
        postListeners.remove(listener);
    }
}
