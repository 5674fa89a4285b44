package com.obbebex.event.api;

/**
 * Is told of events in batches: all events that passed its filter since the last delivery.
 */
public interface EventBatchListener {

    /**
     * The service never calls this with an empty batch.
     */
    void handleEvents(EventBatch batch);
}
