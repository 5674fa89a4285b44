package com.obbebex.event.api;

/**
 * Replaces an event before it is delivered; returning null drops the event.
 */
public interface EventMapper {

    /**
     * Mappers run in the order added, each on the previous mapper's result.
     */
    Event mapEvent(Event event);
}
