/*
 * Defines the model's event kinds as enum constants that meet EventType by handing every method on
 * to an instance built by EventTypeFactory. Each constant passes only its lowercase name and no
 * flags.
 */
package com.obbebex.tessy.model.common.api.event;

import com.obbebex.event.api.EventType;
import com.obbebex.event.util.EventTypeFactory;

public enum TessyEvent implements EventType {

    COPY_TESTDATA("copy_testdata"),
    ENVIRONMENT("environment"),
    EVALUATED("evaluated"),
    EXECUTED("executed"),
    INTERFACE("interface"),
    INVALIDATE("invalidate"),
    LOADED("loaded"),
    LOCK("lock"),
    TESTDATA("testdata"),
    USERCODE("usercode");

    private final EventType delegate;

    /**
     * Runs once for each constant when the enum is initialised; flags is an empty array for all
     * ten constants declared above.
     */
    private TessyEvent(String name, Flag... flags) {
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
        // Returns the delegate's text rather than the enum constant name.
        return delegate.toString();
    }

}
