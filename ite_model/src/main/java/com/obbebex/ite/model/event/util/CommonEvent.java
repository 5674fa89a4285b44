package com.obbebex.ite.model.event.util;

import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventTypeFactory;

/**
 * The event types of the model objects: an object was created, deleted or changed (a property,
 * its state, its children, its links), got a new version, got a new id or turned suspicious.
 * PROPERTY may carry the name of the changed property; ID_CHANGE carries an IdChangeData.
 */
public enum CommonEvent implements EventType {

    CREATED("created"),
    DELETED("deleted"),
    /**
     * The only type with the DATA flag; its events carry an IdChangeData.
     */
    ID_CHANGE("id_change", Flag.DATA),
    LINKING("linking"),
    NEW_VERSION("new_version"),
    PROPERTY("property"),
    STATE("state"),
    STRUCTURE("structure"),
    SUSPICIOUS("suspicious");

    /**
     * Every method answers through this type, which EventTypeFactory builds from the name and
     * flags.
     */
    private final EventType delegate;

    private CommonEvent(String name, Flag... flags) {
        delegate = EventTypeFactory.createType(name, flags);
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public boolean hasData() {
        return delegate.hasData();
    }

    @Override
    public boolean isSync() {
        return delegate.isSync();
    }

    @Override
    public boolean isValidSource(Object source) {
        return delegate.isValidSource(source);
    }

    @Override
    public boolean isValidData(Object data) {
        return delegate.isValidData(data);
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
