package com.obbebex.event.api;

/**
 * Is told of every single event that passes its filter.
 */
public interface EventListener {

    /**
     * Called in the firing thread for sync types and on the dispatch thread for async ones.
     */
    void handleEvent(Event event);
}
