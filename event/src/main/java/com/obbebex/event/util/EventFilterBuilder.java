package com.obbebex.event.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventFilter;
import com.obbebex.event.api.EventType;

/**
 * Builds a filter that selects an event when its type is one of the given types, its source one of
 * the given objects and an instance of one of the given classes. A part that was not given selects
 * every event, so an empty builder selects all events.
 */
public class EventFilterBuilder {

    private final List<EventType> types = new ArrayList<EventType>();
    private final List<Object> objects = new ArrayList<Object>();
    private final List<Class<?>> classes = new ArrayList<Class<?>>();
    /**
     * A separate flag is needed because an objects call with no objects must select nothing, while
     * no objects call at all selects every source.
     */
    private boolean objectsGiven;

    public EventFilterBuilder types(EventType... types) {
        // Calls add up, so types(A).types(B) selects events of A or B.
        this.types.addAll(Arrays.asList(types));
        return this;
    }

    public EventFilterBuilder objects(Object... objects) {
        return objects(Arrays.asList(objects));
    }

    public EventFilterBuilder objects(Collection<?> objects) {
        this.objects.addAll(objects);
        objectsGiven = true;
        return this;
    }

    public EventFilterBuilder classes(Class<?>... classes) {
        this.classes.addAll(Arrays.asList(classes));
        return this;
    }

    public EventFilter build() {
        // The lists are copied so that builder calls after build do not change filters already
        // built.
        final List<EventType> types = new ArrayList<EventType>(this.types);
        final List<Object> objects = new ArrayList<Object>(this.objects);
        final List<Class<?>> classes = new ArrayList<Class<?>>(this.classes);
        final boolean objectsGiven = this.objectsGiven;
        return new EventFilter() {

            @Override
            public boolean select(Event event) {
                if (!types.isEmpty() && !types.contains(event.getType())) {
                    return false;
                }
                // Unlike types and classes, an empty object list given explicitly rejects every
                // event; the check uses equals.
                if (objectsGiven && !objects.contains(event.getSource())) {
                    return false;
                }
                if (classes.isEmpty()) {
                    return true;
                }
                for (Class<?> c : classes) {
                    // An event with a null source matches none of the given classes and is
                    // rejected.
                    if (c.isInstance(event.getSource())) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public String toString() {
                return "EventFilter" + types + objects + classes;
            }
        };
    }
}
