/*
 * Declares a per-viewer drag-and-drop registry for JFace viewers. A viewer is registered with an
 * int of allowed operations and the SWT transfer types it accepts, can be unregistered or checked,
 * and can be found from its SWT control. Drag-source and drop-target listeners are attached and
 * removed per viewer.
 */
package com.obbebex.tessy.ui.commons.service;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Control;

public interface DragDropService {

    public Viewer getViewer(Control control);

    public void register(Viewer viewer, int operations, Transfer[] transfers);
    public void unregister(Viewer viewer);
    public boolean isRegistered(Viewer viewer);

    public void addDragSourceListener(Viewer viewer, DragSourceListener listener);
    public void removeDragSourceListener(Viewer viewer, DragSourceListener listener);

    public void addDropTargetListener(Viewer viewer, DropTargetListener listener);
    public void removeDropTargetListener(Viewer viewer, DropTargetListener listener);
}
