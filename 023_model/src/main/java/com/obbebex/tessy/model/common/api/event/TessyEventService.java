package com.obbebex.tessy.model.common.api.event;

/**
 * This service is responsible to handle events.<p>
 * Using this a listener can register whenever a tessy object has changed.
 */
public interface TessyEventService {

    /**
     * Add a listener which gets information about object changes.
     * <p>
     * It's safe to add the same listener more then once, but no effect would be there by doing this.
     * Adding a listener after it already has been added once, would not change the order in which
     * the listener gets notified. It will simply have no effect.
     */
    public void addTessyEventListener(TessyEventListener listener);

    /**
     * Remove a listener.
     * <p>
     * It's safe to remove a listener which wasn't added.
     */
    public void removeTessyEventListener(TessyEventListener listener);

    /**
     * Inform listeners that object changed.
     */
    public void objectChanged(Object source, TessyEvent.Type type);

    /**
     * Inform listeners that object changed.
     */
    public void objectChanged(Object source, TessyEvent.Type type, Object data);

    /**
     * Add information that notify would create endless loops and should be avoided.
     * This should avoid endless loops when notifying objects.
     * <p>
     * A call to {@link #objectChanged(Object, com.obbebex.tessy.model.common.api.event.TessyEvent.Type)}
     * is ignored when the given object is member of the ignore list.
     * And additionally all objects in the containment tree are ignored as well.
     */
    public void addIgnoreEvents(Object object);

    /**
     * Removes an entry from the ignoring list.
     */
    public void removeIgnoreEvents(Object object);
}
