package com.obbebex.event.util;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventFilter;

/**
 * Ready-made filters.
 */
public final class EventFilters {

    /** Selects every event; added to the service it holds back all events. */
    public static final EventFilter ALL_EVENTS = new EventFilter() {

        @Override
        public boolean select(Event event) {
            // The event is not looked at, so this selects a null event too.
            return true;
        }

        @Override
        public String toString() {
            return "ALL_EVENTS";
        }
    };

    private EventFilters() {
    }
}
