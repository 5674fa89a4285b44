/*
 * Wraps a collection of events in an immutable batch and answers queries on it by scanning the
 * events in their given order. createBatch copies the events into a ListBatch, and every query
 * method walks that list, using the shared ofType helper to decide type matches. The filterBy
 * methods turn a source or types into an EventFilter through EventFilterBuilder and collect the
 * selected events into a new ListBatch, leaving the original batch as it was. getObjects and
 * getTypes drop duplicates but keep first-seen order.
 */
package com.obbebex.event.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventBatch;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventType;

/**
 * Makes event batches.
 */
public final class EventBatchFactory {

    private EventBatchFactory() {
    }

    /**
     * ListBatch copies the events, so later changes to the given collection do not reach the
     * batch.
     */
    public static EventBatch createBatch(Collection<? extends Event> events) {
        return new ListBatch(events);
    }

    private static final class ListBatch implements EventBatch {

        private final List<Event> events;

        ListBatch(Collection<? extends Event> events) {
            // Copying first and then wrapping keeps the batch fixed while getEvents hands the same
            // list to every caller; the order and any duplicate events of the input are kept.
            this.events = Collections.unmodifiableList(new ArrayList<Event>(events));
        }

        /**
         * No types means any type; otherwise the event's type must equal one of them, e.g.
         * ofType(e, STATE, DELETED) is true for a STATE event and ofType(e) is true for every
         * event.
         */
        private static boolean ofType(Event event, EventType... types) {
            return types.length == 0 || Arrays.asList(types).contains(event.getType());
        }

        @Override
        public List<Event> getEvents() {
            return events;
        }

        @Override
        public boolean isEmpty() {
            return events.isEmpty();
        }

        @Override
        public boolean hasEvents(EventType... types) {
            for (Event event : events) {
                if (ofType(event, types)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean hasEvents(Object source, EventType... types) {
            for (Event event : events) {
                // Objects.equals lets a null source match events whose source is null.
                if (Objects.equals(source, event.getSource()) && ofType(event, types)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean hasEventsWithData(Object source, EventType type, Object data) {
            for (Event event : events) {
                // Unlike ofType, this compares the type by identity.
                if (Objects.equals(source, event.getSource()) && event.getType() == type
                    && Objects.equals(data, event.getData())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean hasEventsWithData(Class<?> sourceClass, EventType type, Object data) {
            for (Event event : events) {
                // isInstance is false for a null source, so events without a source never match
                // here.
                if (sourceClass.isInstance(event.getSource()) && event.getType() == type
                    && Objects.equals(data, event.getData())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public List<Object> getObjects(EventType... types) {
            // Object.class accepts every non-null source, so events with a null source are left
            // out.
            return getObjects(Object.class, types);
        }

        @Override
        public <T> List<T> getObjects(Class<T> sourceClass, EventType... types) {
            // A LinkedHashSet drops repeated sources and keeps first-seen order: sources a, b, a
            // give [a, b].
            Set<T> objects = new LinkedHashSet<T>();
            for (Event event : events) {
                if (sourceClass.isInstance(event.getSource()) && ofType(event, types)) {
                    objects.add(sourceClass.cast(event.getSource()));
                }
            }
            return new ArrayList<T>(objects);
        }

        @Override
        public List<EventType> getTypes() {
            Set<EventType> types = new LinkedHashSet<EventType>();
            for (Event event : events) {
                types.add(event.getType());
            }
            return new ArrayList<EventType>(types);
        }

        @Override
        public List<Object> getData() {
            // Null data is skipped and repeated data is kept, so the list can be shorter than the
            // batch.
            List<Object> data = new ArrayList<Object>();
            for (Event event : events) {
                if (event.getData() != null) {
                    data.add(event.getData());
                }
            }
            return data;
        }

        @Override
        public EventBatch filterBy(Object source) {
            return filterBy(new EventFilterBuilder().objects(source).build());
        }

        @Override
        public EventBatch filterBy(EventType... types) {
            // With no types the filter has no type restriction, and the result holds every event.
            return filterBy(new EventFilterBuilder().types(types).build());
        }

        @Override
        public EventBatch filterBy(EventFilter filter) {
            List<Event> selected = new ArrayList<Event>();
            for (Event event : events) {
                if (filter.select(event)) {
                    selected.add(event);
                }
            }
            return new ListBatch(selected);
        }

        @Override
        public String toString() {
            return events.toString();
        }
    }
}
