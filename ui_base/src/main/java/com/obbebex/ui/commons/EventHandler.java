package com.obbebex.ui.commons;

import org.eclipse.swt.widgets.Display;

import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventBatchListener;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.util.EventFilterBuilder;

/**
 * An event batch listener whose handling runs in the display thread. A subclass may narrow the
 * events with {@link #createEventFilter(EventFilterBuilder)}; that filter applies also when the
 * handler is registered without one.
 */
public abstract class EventHandler implements EventBatchListener {

    private EventFilter filter;
    private boolean filterCreated;

    @Override
    public void handleEvents(EventBatch batch) {
        // Filtering comes before the empty check, so a batch with no matching events never reaches
        // the display thread.
        EventFilter f = getFilter();
        final EventBatch events = f == null ? batch : batch.filterBy(f);
        if (events.isEmpty()) {
            return;
        }
        // Already on a display thread: the batch is handled synchronously, before handleEvents
        // returns.
        if (Display.getCurrent() != null) {
            handleInUIThread(events);
            return;
        }
        Display display = UI.getDisplay();
        // A disposed display can no longer run the handler, so the events are dropped.
        if (display.isDisposed()) {
            return;
        }
        display.asyncExec(new Runnable() {
            @Override
            public void run() {
                handleInUIThread(events);
            }
        });
    }

    /** The filter of the events to handle; null (the default) handles all events. */
    protected EventFilter createEventFilter(EventFilterBuilder builder) {
        return null;
    }

    /** Handles the (filtered, non-empty) batch in the display thread. */
    protected abstract void handleInUIThread(EventBatch batch);

    /**
     * Synchronized since batches may arrive on several threads. The flag caches a null filter too,
     * so createEventFilter runs at most once.
     */
    private synchronized EventFilter getFilter() {
        if (!filterCreated) {
            filter = createEventFilter(new EventFilterBuilder());
            filterCreated = true;
        }
        return filter;
    }
}
