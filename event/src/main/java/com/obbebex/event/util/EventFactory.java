/*
 * Creates immutable events that hold a source, a type and optional data without checking any of
 * them; the two-argument form stores null data.
 */
package com.obbebex.event.util;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventType;

/**
 * Makes events.
 */
public final class EventFactory {

    private EventFactory() {
    }

    public static Event createEvent(Object source, EventType type) {
        return createEvent(source, type, null);
    }

    public static Event createEvent(Object source, EventType type, Object data) {
        return new SimpleEvent(source, type, data);
    }

    private static final class SimpleEvent implements Event {

        private final Object source;
        private final EventType type;
        private final Object data;

        SimpleEvent(Object source, EventType type, Object data) {
            this.source = source;
            this.type = type;
            this.data = data;
        }

        @Override
        public Object getSource() {
            return source;
        }

        @Override
        public EventType getType() {
            return type;
        }

        @Override
        public Object getData() {
            return data;
        }

        @Override
        public <T> T getData(Class<T> dataClass) {
            // Null data, or data of another class, gives null instead of a ClassCastException.
            return dataClass.isInstance(data) ? dataClass.cast(data) : null;
        }

        @Override
        public String toString() {
            // Data is shown only when present: with a type printing "property", source 7 and data
            // "name", the result is "property(7, name)".
            return type + "(" + source + (data == null ? "" : ", " + data) + ")";
        }
    }
}
