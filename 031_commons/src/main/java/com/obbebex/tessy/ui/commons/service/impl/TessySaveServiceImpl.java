/*
 * Tracks, for each save listener, whether it has unsaved changes and whether it currently counts,
 * and runs the save prompt over the listeners that do. A listener registered without a part counts
 * for as long as it is registered. A listener registered with a part counts only while a page part
 * listener sees that part activated, and it is dropped when that part closes. querySave collects
 * the matching dirty listeners under the lock, may show a Yes/No/Cancel dialog, then calls
 * saveRequested on each listener in map order and clears its dirty flag. It stops at the first
 * TessySaveException.
 */
package com.obbebex.tessy.ui.commons.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

import com.obbebex.tessy.ui.commons.service.TessySaveException;
import com.obbebex.tessy.ui.commons.service.TessySaveRequestListener;
import com.obbebex.tessy.ui.commons.service.TessySaveService;
import com.obbebex.ui.commons.UI;

/**
 * Keeps the save listeners with their dirty state and asks the dirty ones to save. A listener
 * registered with a part takes part only while its part is the active part.
 */
public class TessySaveServiceImpl implements TessySaveService {

    /**
     * Per-listener state kept in the map: the optional part, the page listener that watches it,
     * and the two flags that isDirty and getDirtyListeners test together.
     */
    private static final class Entry {
        final IWorkbenchPart part;
        final IPartListener partListener;
        boolean active;
        boolean dirty;

        Entry(IWorkbenchPart part, IPartListener partListener) {
            this.part = part;
            this.partListener = partListener;
            // Without a part the entry counts from the start and nothing turns it off; a
            // part-bound entry gets its real value from the registering method right after
            // construction.
            this.active = part == null;
        }
    }

    /**
     * Insertion-ordered, so dialog names and saves follow registration order; re-registering with
     * a part moves the listener to the end because it is removed first.
     */
    private final Map<TessySaveRequestListener, Entry> entries = new LinkedHashMap<TessySaveRequestListener, Entry>();

    @Override
    public synchronized void registerSaveListener(TessySaveRequestListener listener) {
        // A second plain registration keeps the existing entry, including its dirty flag and any
        // part binding.
        if (!entries.containsKey(listener)) {
            entries.put(listener, new Entry(null, null));
        }
    }

    @Override
    public synchronized void registerSaveListener(final TessySaveRequestListener listener, final IWorkbenchPart part) {
        // Dropping any earlier entry first detaches its old part listener, so one listener is not
        // watched by two page listeners; its dirty flag starts again at false.
        unregisterSaveListener(listener);
        IPartListener partListener = new IPartListener() {
            @Override
            public void partActivated(IWorkbenchPart activated) {
                // Any activation on the page updates the flag: activating another part turns this
                // listener off, and activating its own part turns it back on.
                setActive(listener, activated == part);
            }

            @Override
            public void partClosed(IWorkbenchPart closed) {
                if (closed == part) {
                    unregisterSaveListener(listener);
                }
            }

            @Override
            public void partBroughtToTop(IWorkbenchPart p) {
            }

            @Override
            public void partDeactivated(IWorkbenchPart p) {
            }

            @Override
            public void partOpened(IWorkbenchPart p) {
            }
        };
        Entry entry = new Entry(part, partListener);
        // Seeds the flag from the page's current active part, because partActivated only reports
        // later changes.
        entry.active = part.getSite().getPage().getActivePart() == part;
        entries.put(listener, entry);
        part.getSite().getPage().addPartListener(partListener);
    }

    @Override
    public synchronized void unregisterSaveListener(TessySaveRequestListener listener) {
        Entry entry = entries.remove(listener);
        // The entry leaves the map in every case; the part listener is detached only when the
        // part's site still returns a page.
        if (entry != null && entry.part != null && entry.part.getSite().getPage() != null) {
            entry.part.getSite().getPage().removePartListener(entry.partListener);
        }
    }

    /**
     * Called from the part listener; a listener that is no longer registered is ignored.
     */
    private synchronized void setActive(TessySaveRequestListener listener, boolean active) {
        Entry entry = entries.get(listener);
        if (entry != null) {
            entry.active = active;
        }
    }

    @Override
    public synchronized void setDirty(TessySaveRequestListener listener, boolean dirty) {
        // Does nothing for an unregistered listener, so a listener must be registered before its
        // changes are tracked.
        Entry entry = entries.get(listener);
        if (entry != null) {
            entry.dirty = dirty;
        }
    }

    @Override
    public synchronized boolean isDirty() {
        for (Entry entry : entries.values()) {
            // A dirty listener counts here only while it is active, so changes held by a part in
            // the background are not reported.
            if (entry.active && entry.dirty) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean isDirty(TessySaveRequestListener listener) {
        Entry entry = entries.get(listener);
        // Unlike isDirty(), this ignores the active flag.
        return entry != null && entry.dirty;
    }

    @Override
    public boolean querySave() {
        return querySave(null, false, false, false);
    }

    @Override
    public boolean querySave(boolean noDialog) {
        return querySave(null, noDialog, false, false);
    }

    @Override
    public boolean querySave(boolean noDialog, boolean context) {
        return querySave(null, noDialog, context, false);
    }

    @Override
    public boolean querySave(String title, boolean noDialog) {
        return querySave(title, noDialog, false, false);
    }

    /**
     * Asks the dirty listeners to save: all of them, those tagged with the title when one is given,
     * and only those bound to the active part when local. Without noDialog the user is asked first;
     * "No" goes on without saving.
     *
     * @return false when the user cancelled or a save failed (the error is shown)
     */
    @Override
    public boolean querySave(String title, boolean noDialog, boolean local, boolean autoElement) {
        // The list is taken under the lock, while the dialog and the saves below run outside it.
        List<TessySaveRequestListener> dirty = getDirtyListeners(title, local);
        if (dirty.isEmpty()) {
            return true;
        }
        if (!noDialog) {
            StringBuilder names = new StringBuilder();
            for (TessySaveRequestListener listener : dirty) {
                names.append("\n    ").append(listener.getName());
            }
            MessageDialog dialog = new MessageDialog(UI.getShell(), "Save Changes", null,
                    "Save the changes of:" + names, MessageDialog.QUESTION,
                    new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
            // Button indexes follow the label array: 0 is Yes, 1 is No, 2 is Cancel; any other
            // result, such as closing the dialog, returns false like Cancel.
            int answer = dialog.open();
            if (answer == 1) {
                return true;
            }
            if (answer != 0) {
                return false;
            }
        }
        // Saves run one by one; when one throws, the error is shown and the rest stay dirty, while
        // those already saved keep their cleared flag.
        for (TessySaveRequestListener listener : dirty) {
            try {
                listener.saveRequested();
                setDirty(listener, false);
            } catch (TessySaveException e) {
                UI.error("Save " + listener.getName(), e.getMessage());
                return false;
            }
        }
        return true;
    }

    private synchronized List<TessySaveRequestListener> getDirtyListeners(String title, boolean local) {
        List<TessySaveRequestListener> result = new ArrayList<TessySaveRequestListener>();
        for (Map.Entry<TessySaveRequestListener, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            // local keeps only part-bound entries, and because inactive entries are skipped, only
            // the listener of the active part can remain.
            if (!entry.dirty || !entry.active || (local && entry.part == null)) {
                continue;
            }
            List<String> tags = e.getKey().getTags();
            // With a title, a listener whose tags are null or lack it is skipped; for example,
            // title "A" matches tags [A, B] but not [B].
            if (title == null || (tags != null && tags.contains(title))) {
                result.add(e.getKey());
            }
        }
        return result;
    }
}
