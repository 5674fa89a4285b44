package com.obbebex.tessy.model.common.api.event;

/**
 * Receives change notifications; calls arrive on the event service's worker thread, not the thread
 * that reported the change.
 */
public interface TessyEventListener {

    /**
     * <p>
     * IMPORTANT: It's recommended to use a {@link FilteredTessyEventListener}.
     * <p>
     * Called after the changed event occurred on a {@link TessyObject}.
     */
    abstract void objectChangedEvent(TessyEvent event);

}
