package com.obbebex.event.api;

/**
 * Delivers fired events to listeners and batch listeners. Mappers may replace an event first;
 * filters added to the service hold matching events back from everyone while they stay added.
 * An event of a sync type reaches everyone before fireEvent returns; one of an async type is
 * queued and delivered on the service's dispatch thread.
 */
public interface EventService {

    void fireEvent(Object source, EventType type);

    /**
     * Throws IllegalArgumentException when the type rejects the source or the data.
     */
    void fireEvent(Object source, EventType type, Object data);

    void addListener(EventListener listener);

    void addListener(EventListener listener, EventFilter filter);

    /** Like addListener, but the service holds the listener only weakly. */
    void addWeakListener(EventListener listener);

    void addWeakListener(EventListener listener, EventFilter filter);

    void removeListener(EventListener listener);

    void addBatchListener(EventBatchListener listener);

    void addBatchListener(EventBatchListener listener, EventFilter filter);

    void removeBatchListener(EventBatchListener listener);

    /**
     * The filter chooses which events this mapper sees. Mappers apply in the order added.
     */
    void addMapper(EventMapper mapper, EventFilter filter);

    void removeMapper(EventMapper mapper);

    /**
     * Each addition counts, so a filter added twice must be removed twice.
     */
    void addFilter(EventFilter filter);

    void removeFilter(EventFilter filter);
}
