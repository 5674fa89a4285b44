package com.obbebex.tessy.sce.api;

import java.util.AbstractList;
import java.util.List;

/**
 * The children of a call trace element, in call order.
 */
public interface CallTrace extends List<CallTraceElement> {

    /** The shared empty call trace; callers recognise it by identity and never modify it. */
    CallTrace EMPTY_CALL_TRACE = new EmptyCallTrace();

    /** Immutable empty call trace behind {@link #EMPTY_CALL_TRACE}. */
    final class EmptyCallTrace extends AbstractList<CallTraceElement> implements CallTrace {

        private EmptyCallTrace() {
        }

        @Override
        public CallTraceElement get(int index) {
            // Always throws, because the trace has no elements.
            throw new IndexOutOfBoundsException("Index: " + index);
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean equals(Object object) {
            // Equal to any empty List, not only to another EmptyCallTrace.
            return object instanceof List && ((List<?>) object).isEmpty();
        }

        @Override
        public int hashCode() {
            // same seed as an empty CallTraceImpl
            return 123456789;
        }
    }
}
