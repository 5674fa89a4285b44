/*
 * Keeps listeners, batch listeners and mappers as registrations, each with an optional filter, in
 * copy-on-write lists. fireEvent and the dispatch thread iterate these lists without locking while
 * other threads add or remove. Sync events go to deliver directly in the firing thread. Async ones
 * go into a blocking queue served by one daemon thread, which the first async event starts and
 * dispose stops. deliver serves the plain listeners first, then the batch listeners with the whole
 * list wrapped as one batch.
 */
package com.obbebex.event.impl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventBatchListener;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventListener;
import com.obbebex.event.api.EventMapper;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventBatchFactory;
import com.obbebex.event.util.EventFactory;

/**
 * The event service. A fired event is first passed through the mappers whose filter selects it,
 * then dropped when one of the filters added to the service selects it, and else delivered: at
 * once in the firing thread when its type is sync, or queued for the dispatch thread when it is
 * async. The dispatch thread hands all events queued meanwhile to each batch listener as one
 * batch. An exception thrown by one listener is printed and does not stop delivery to the others.
 */
public class EventServiceImpl implements EventService {

    /**
     * Holds a listener, mapper or batch listener either strongly or through a WeakReference, never
     * both, with the filter that picks its events.
     */
    private static final class Registration<L> {

        private final L strong;
        private final WeakReference<L> weak;
        private final EventFilter filter;

        Registration(L listener, EventFilter filter, boolean weak) {
            this.strong = weak ? null : listener;
            this.weak = weak ? new WeakReference<L>(listener) : null;
            this.filter = filter;
        }

        L get() {
            // Gives null once a weakly held listener has been collected; deliver and remove then
            // drop the registration.
            return weak == null ? strong : weak.get();
        }

        boolean selects(Event event) {
            // A null filter selects every event.
            return filter == null || filter.select(event);
        }
    }

    private final List<Registration<EventListener>> listeners = new CopyOnWriteArrayList<Registration<EventListener>>();
    private final List<Registration<EventBatchListener>> batchListeners = new CopyOnWriteArrayList<Registration<EventBatchListener>>();
    private final List<Registration<EventMapper>> mappers = new CopyOnWriteArrayList<Registration<EventMapper>>();
    private final List<EventFilter> filters = new CopyOnWriteArrayList<EventFilter>();
    private final BlockingQueue<Event> queue = new LinkedBlockingQueue<Event>();
    private Thread dispatcher;

    @Override
    public void fireEvent(Object source, EventType type) {
        fireEvent(source, type, null);
    }

    @Override
    public void fireEvent(Object source, EventType type, Object data) {
        // These checks apply to the event as fired, before any mapper replaces it.
        if (!type.isValidSource(source)) {
            throw new IllegalArgumentException("invalid source for event " + type + ": " + source);
        }
        if (!type.isValidData(data)) {
            throw new IllegalArgumentException("invalid data for event " + type + ": " + data);
        }
        Event event = EventFactory.createEvent(source, type, data);
        // Mappers run in registration order, each filter tested against the result of the mappers
        // before it; a null result ends firing with nothing delivered.
        for (Registration<EventMapper> mapper : mappers) {
            if (mapper.selects(event)) {
                event = mapper.get().mapEvent(event);
                if (event == null) {
                    return;
                }
            }
        }
        // Service filters test the mapped event; the first one that selects it holds it back.
        for (EventFilter filter : filters) {
            if (filter.select(event)) {
                return;
            }
        }
        // The mapped event's type decides between sync and async, so a mapper can change how an
        // event is delivered.
        if (event.getType().isSync()) {
            deliver(Collections.singletonList(event));
        } else {
            startDispatcher();
            queue.add(event);
        }
    }

    /**
     * Gets one event from fireEvent or a drained list from the dispatcher; only RuntimeExceptions
     * from a listener are caught and printed.
     */
    private void deliver(List<Event> events) {
        for (Registration<EventListener> registration : listeners) {
            EventListener listener = registration.get();
            if (listener == null) {
                // Removing during the loop is allowed because a CopyOnWriteArrayList iterates over
                // a snapshot.
                listeners.remove(registration);
                continue;
            }
            // Each listener gets all its events before the next gets any: events e1, e2 and
            // listeners A, B arrive as A:e1, A:e2, B:e1, B:e2.
            for (Event event : events) {
                if (registration.selects(event)) {
                    try {
                        listener.handleEvent(event);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        EventBatch all = EventBatchFactory.createBatch(events);
        for (Registration<EventBatchListener> registration : batchListeners) {
            // A filtered batch listener gets the batch's filterBy copy; a batch left empty is not
            // delivered at all.
            EventBatch batch = registration.filter == null ? all : all.filterBy(registration.filter);
            if (!batch.isEmpty()) {
                try {
                    registration.get().handleEvents(batch);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Synchronized with dispose, so one dispatcher runs at a time; after dispose clears the field,
     * the next async event starts a new thread.
     */
    private synchronized void startDispatcher() {
        if (dispatcher != null) {
            return;
        }
        dispatcher = new Thread("EventService dispatcher") {

            @Override
            public void run() {
                try {
                    // Blocks on take for one event, then drains the rest, so events fired during a
                    // delivery arrive together as the next batch; e.g. three async fires during
                    // one delivery form one batch of three.
                    while (!isInterrupted()) {
                        List<Event> events = new ArrayList<Event>();
                        events.add(queue.take());
                        queue.drainTo(events);
                        deliver(events);
                    }
                } catch (InterruptedException e) {
                    // disposed
                }
            }
        };
        // A daemon thread, so a waiting take does not keep the JVM running.
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    /**
     * Stops the dispatch thread; async events still queued are not delivered.
     */
    public synchronized void dispose() {
        if (dispatcher != null) {
            // Interrupting ends a waiting take, or ends the loop at its next check once the
            // current delivery returns.
            dispatcher.interrupt();
            dispatcher = null;
        }
        queue.clear();
    }

    @Override
    public void addListener(EventListener listener) {
        addListener(listener, null);
    }

    @Override
    public void addListener(EventListener listener, EventFilter filter) {
        // The same listener may be added twice and then gets each selected event once per
        // registration.
        listeners.add(new Registration<EventListener>(listener, filter, false));
    }

    @Override
    public void addWeakListener(EventListener listener) {
        addWeakListener(listener, null);
    }

    @Override
    public void addWeakListener(EventListener listener, EventFilter filter) {
        listeners.add(new Registration<EventListener>(listener, filter, true));
    }

    @Override
    public void removeListener(EventListener listener) {
        remove(listeners, listener);
    }

    @Override
    public void addBatchListener(EventBatchListener listener) {
        addBatchListener(listener, null);
    }

    @Override
    public void addBatchListener(EventBatchListener listener, EventFilter filter) {
        batchListeners.add(new Registration<EventBatchListener>(listener, filter, false));
    }

    @Override
    public void removeBatchListener(EventBatchListener listener) {
        remove(batchListeners, listener);
    }

    @Override
    public void addMapper(EventMapper mapper, EventFilter filter) {
        mappers.add(new Registration<EventMapper>(mapper, filter, false));
    }

    @Override
    public void removeMapper(EventMapper mapper) {
        remove(mappers, mapper);
    }

    @Override
    public void addFilter(EventFilter filter) {
        filters.add(filter);
    }

    /** Removes one addition of the filter, so a filter added twice holds events back until removed twice. */
    @Override
    public void removeFilter(EventFilter filter) {
        filters.remove(filter);
    }

    /**
     * Removes every registration holding this exact object, compared by identity and not equals,
     * plus any whose weak listener was collected.
     */
    private static <L> void remove(List<Registration<L>> registrations, L listener) {
        for (Registration<L> registration : registrations) {
            L registered = registration.get();
            if (registered == null || registered == listener) {
                registrations.remove(registration);
            }
        }
    }
}
