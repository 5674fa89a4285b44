package com.obbebex.event.api;

/**
 * Selects events. For a listener it selects what the listener gets; added to the service with
 * {@link EventService#addFilter(EventFilter)} it selects what is held back from everyone.
 */
public interface EventFilter {

    /**
     * True selects the event. Exceptions thrown here are not caught by the service.
     */
    boolean select(Event event);
}
