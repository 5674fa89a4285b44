/*
 * Creates event types from a required name and optional flags: DATA demands non-null data, ASYNC
 * marks the type asynchronous, and any non-null source is valid. FlaggedType keeps Object identity
 * equality, so two types with the same name are different types.
 */
package com.obbebex.event.util;

import java.util.Arrays;
import java.util.EnumSet;

import com.obbebex.event.api.EventType;
import com.obbebex.event.api.EventType.Flag;

/**
 * Makes event types from a name and flags.
 */
public final class EventTypeFactory {

    private EventTypeFactory() {
    }

    public static EventType createType(String name, Flag... flags) {
        return new FlaggedType(name, flags);
    }

    private static final class FlaggedType implements EventType {

        private final String name;
        private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

        FlaggedType(String name, Flag... flags) {
            // Rejecting a null name here keeps getName and toString from ever returning null.
            if (name == null) {
                throw new IllegalArgumentException("event type without name");
            }
            this.name = name;
            this.flags.addAll(Arrays.asList(flags));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasData() {
            return flags.contains(Flag.DATA);
        }

        @Override
        public boolean isSync() {
            // Types are synchronous unless ASYNC is among the flags.
            return !flags.contains(Flag.ASYNC);
        }

        @Override
        public boolean isValidSource(Object source) {
            return source != null;
        }

        @Override
        public boolean isValidData(Object data) {
            // Without DATA, any data including null is valid; with DATA, only non-null data is.
            return data != null || !hasData();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
