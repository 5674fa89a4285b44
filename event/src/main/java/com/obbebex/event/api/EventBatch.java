package com.obbebex.event.api;

import java.util.List;

/**
 * An ordered, unmodifiable list of events delivered together.
 */
public interface EventBatch {

    /**
     * The events in delivery order, unmodifiable.
     */
    List<Event> getEvents();

    boolean isEmpty();

    /** True when the batch holds an event of one of the types (of any type when none are given). */
    boolean hasEvents(EventType... types);

    /** True when the batch holds an event from the source of one of the types (any type when none are given). */
    boolean hasEvents(Object source, EventType... types);

    /** True when the batch holds an event from the source, of the type, that carries the data. */
    boolean hasEventsWithData(Object source, EventType type, Object data);

    /** True when the batch holds an event from a source of the class, of the type, that carries the data. */
    boolean hasEventsWithData(Class<?> sourceClass, EventType type, Object data);

    /** The distinct sources of events of one of the types (any type when none are given), in order. */
    List<Object> getObjects(EventType... types);

    /** The distinct sources of the class, of events of one of the types (any type when none are given). */
    <T> List<T> getObjects(Class<T> sourceClass, EventType... types);

    /** The distinct types of all events, in order. */
    List<EventType> getTypes();

    /** The data of all events, in order (null data left out). */
    List<Object> getData();

    /**
     * Only the events from the source, in order. The result may be empty.
     */
    EventBatch filterBy(Object source);

    /**
     * Only the events of one of the types, in order.
     */
    EventBatch filterBy(EventType... types);

    /**
     * Only the events the filter selects. The service uses this to give each batch listener its
     * share.
     */
    EventBatch filterBy(EventFilter filter);
}
