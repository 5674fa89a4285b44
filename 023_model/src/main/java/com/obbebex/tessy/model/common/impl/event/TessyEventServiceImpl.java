/*
 * Delivers object change events to registered listeners on one background thread. Callers report
 * changes through objectChanged, which drops events for ignored objects or anything below them in
 * the parent chain. It then either hands the event straight to the executor or, while a
 * persistence bulk operation runs, parks it in a queue that bulkOperationStopped releases in
 * arrival order. activate must run before any event is fired, because it creates the executor and
 * registers the service for bulk-operation callbacks; deactivate undoes both.
 */
package com.obbebex.tessy.model.common.impl.event;

import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.common.api.event.FilteredTessyEventListener;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.common.api.event.TessyEventListener;
import com.obbebex.tessy.model.common.api.event.TessyEventService;
import com.obbebex.tessy.model.persistence.api.BulkOperationChangeListener;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TessyEventServiceImpl implements TessyEventService, BulkOperationChangeListener {

    /**
     * Compile-time switch for trace; while false, trace writes nothing.
     */
    private final static boolean ENABLE_TRACE = false;

    private final Set<TessyEventListener> listeners;
    private final Set<Object> ignoredObjects;
    /**
     * Plain LinkedList; it is touched only inside synchronized methods, namely doObjectChanged and
     * bulkOperationStopped through fireWaitingEvents.
     */
    private final Queue<TessyEvent> queuedEvents;
    /**
     * Set and cleared by the bulk-operation callbacks and read in doObjectChanged, all under the
     * instance lock.
     */
    private boolean isBulkOperationRunning;
    private ExecutorService executor;

    public TessyEventServiceImpl() {
        // Copy-on-write sets let the executor thread iterate listeners while other threads add or
        // remove them, and make a duplicate add a no-op.
        listeners = new CopyOnWriteArraySet<TessyEventListener>();
        ignoredObjects = new CopyOnWriteArraySet<Object>();
        queuedEvents = new LinkedList<TessyEvent>();
    }

    /**
     * 
     * Activates this services.
     * 
     * @throws Exception
     */
    protected void activate() throws Exception {
        // A single thread runs the event tasks one after another, so listeners see events in the
        // order they were submitted.
        executor = Executors.newSingleThreadExecutor();
        PersistenceHelper.getInstance().addBulkOperationChangeListener(this);
        trace("Tessy Event Service: Activated");
    }

    /**
     * 
     * Deactivates this services.
     * 
     * @throws Exception
     */
    protected void deactivate() throws Exception {
        executor.shutdown();
        PersistenceHelper.getInstance().removeBulkOperationChangeListener(this);
        trace("Tessy Event Service: Deactivated");
    }

    @Override
    public void addTessyEventListener(TessyEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        listeners.add(listener);
        trace("Tessy Event Service: Added listener " + listener.getClass().getName());
        trace("Tessy Event Service: " + listeners.size() + " listeners registered");
    }

    @Override
    public void removeTessyEventListener(TessyEventListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
        trace("Tessy Event Service: Removed listener " + listener.getClass().getName());
        trace("Tessy Event Service: " + listeners.size() + " listeners registered");
    }

    @Override
    public void objectChanged(Object source, TessyEvent.Type type) {
        doObjectChanged(source, type, null);
    }

    @Override
    public void objectChanged(Object source, TessyEvent.Type type, Object data) {
        doObjectChanged(source, type, data);
    }

    @Override
    public void addIgnoreEvents(Object object) {
        if (object == null) {
            throw new NullPointerException("object");
        }
        ignoredObjects.add(object);
        trace("Tessy Event Service: Ignore object " + object.toString());
    }

    @Override
    public void removeIgnoreEvents(Object object) {
        if (object == null) {
            return;
        }
        ignoredObjects.remove(object);
        trace("Tessy Event Service: Stop ignoring object " + object.toString());
    }

    /**
     * Returns true if the object itself or any ancestor reached through getParent is in the ignore
     * set; for example, with A ignored, an item whose parent's parent is A is ignored too. Objects
     * that are not TessyTreeItems are only checked directly.
     */
    private boolean isIgnoredObject(Object object) {
        if (ignoredObjects.contains(object)) {
            return true;
        }

        if (object instanceof TessyTreeItem) {
            try {
                TessyTreeItem element = (TessyTreeItem) object;
                element = element.getParent();

                while (element != null) {
                    if (ignoredObjects.contains(element)) {
                        return true;
                    }
                    element = element.getParent();
                }
            } catch (Throwable e) {
                // model access errors are not handled here; the object counts as not ignored
                return false;
            }
        }

        return false;
    }

    /**
     * 
     * Performs the calls to all listeners with detected source and event
     * modifications.
     * 
     * @param source
     *            the object.
     * @param type
     *            the modification type.
     * @param data
     *            additional event data, may be null.
     */
    private synchronized void doObjectChanged(Object source, TessyEvent.Type type, Object data) {
        // The ignore check happens when the change is reported, not when a queued event is finally
        // fired.
        if (isIgnoredObject(source)) {
            // filter out ignored objects and their containments
            trace("Tessy Event Service: Don't fire event for ignored object " + source.toString());
            return;
        }

        TessyEvent event = new TessyEvent(source, type, data);
        // The lock on this method makes the flag check and queue add atomic with
        // bulkOperationStopped, so no event slips in between clearing the flag and draining the
        // queue.
        if (isBulkOperationRunning) {
            queuedEvents.add(event);
        } else {
            fireEvent(event);
        }
    }

    /**
     * Creates a Runnable and executes it on the Executor.
     * 
     * @param event
     *            The TessyEvent to fire.
     */
    private void fireEvent(TessyEvent event) {
        // The unmodifiable view wraps the live listener set, so the listeners notified are those
        // registered when the task runs, not when the event was reported.
        executor.execute(new TessyEventRunnable(event, Collections.unmodifiableSet(listeners)));
    }

    private void fireWaitingEvents() {
        trace("Tessy Event Service: Fire queued events");
        // Drains in FIFO order into the executor, which keeps the original reporting order.
        while (!queuedEvents.isEmpty()) {
            fireEvent(queuedEvents.remove());
        }
    }

    @Override
    public synchronized void bulkOperationStarted() {
        trace("Tessy Event Service: Bulk operation started");
        isBulkOperationRunning = true;
    }

    @Override
    public synchronized void bulkOperationStopped() {
        trace("Tessy Event Service: Bulk operation stopped");
        // Clearing the flag first means events reported after this call go straight to the
        // executor, behind the drained ones.
        isBulkOperationRunning = false;
        fireWaitingEvents();
    }

    private static void trace(String text) {
        if (ENABLE_TRACE) {
            System.out.println(text);
        }
    }

    /**
     * Task that notifies every listener of one event on the executor thread.
     */
    private static class TessyEventRunnable implements Runnable {

        private final TessyEvent event;
        private final Set<TessyEventListener> listeners;

        public TessyEventRunnable(TessyEvent event, Set<TessyEventListener> listeners) {
            this.event = event;
            this.listeners = listeners;
        }

        @Override
        public void run() {
            TessyEventServiceImpl.trace(event.toString());
            for (TessyEventListener listener : listeners) {
                try {

                    // A filtered listener whose isFiltered returns true for this source and type
                    // is skipped for this event only.
                    if (listener instanceof FilteredTessyEventListener) {
                        Object source = event.getSource();
                        TessyEvent.Type type = event.getType();

                        if (((FilteredTessyEventListener) listener).isFiltered(source, type)) {
                            continue;
                        }
                    }
                    listener.objectChangedEvent(event);

                } catch (Throwable e) {
                    e.printStackTrace(); // don't ignore this, but don't abort the loop
                }
            }
        }

    }
}
