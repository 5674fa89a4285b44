package com.obbebex.event.api;

/**
 * One fired event: its source object, its type and optional data.
 */
public interface Event {

    /**
     * Its type decides which sources fireEvent accepts.
     */
    Object getSource();

    EventType getType();

    Object getData();

    /** The data cast to the given class, or null when the event carries no data of that class. */
    <T> T getData(Class<T> dataClass);
}
