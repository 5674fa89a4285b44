package com.obbebex.event.api;

/**
 * The kind of an event. How its events are delivered and what they carry is set by the flags the
 * type was made with (see {@link com.obbebex.event.util.EventTypeFactory}).
 */
public interface EventType {

    /** Flags of an event type; a type made with no flags is delivered synchronously and may carry data. */
    enum Flag {
        /** Events are delivered on the service's dispatch thread, not in the firing thread. */
        ASYNC,
        /** Every event of the type must carry data. */
        DATA
    }

    String getName();

    /** True when every event of this type must carry data. */
    boolean hasData();

    /** True when events are delivered in the thread that fires them. */
    boolean isSync();

    /**
     * When this is false, fireEvent throws IllegalArgumentException.
     */
    boolean isValidSource(Object source);

    boolean isValidData(Object data);
}
