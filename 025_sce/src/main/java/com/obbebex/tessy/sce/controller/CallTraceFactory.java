package com.obbebex.tessy.sce.controller;

import com.obbebex.tessy.sce.api.CallTrace;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Shares equal call traces of one scenario factory: {@link #createCallTrace(CallTrace)} hands back
 * the first instance seen with the same contents. It also holds the function id filter of the
 * call trace view.
 */
public class CallTraceFactory {

    /** Filter that keeps every function: used while no filter is set. */
    private static final Set<Integer> NO_FILTER = new AbstractSet<Integer>() {
        // contains is true for every id, while size is 0 and iteration yields nothing, so callers
        // must test ids with contains.
        @Override
        public boolean contains(Object o) {
            return true;
        }

        @Override
        public Iterator<Integer> iterator() {
            return Collections.<Integer>emptyIterator();
        }

        @Override
        public int size() {
            return 0;
        }
    };

    private final Map<CallTrace, CallTrace> fCallTraces = new HashMap<CallTrace, CallTrace>();

    private Set<Integer> fFilter;

    public CallTraceFactory() {
    }

    /**
     * Empty traces map to the shared EMPTY_CALL_TRACE and never enter the map.
     */
    public synchronized CallTrace createCallTrace(CallTrace callTrace) {
        if (callTrace.isEmpty()) {
            return CallTrace.EMPTY_CALL_TRACE;
        }
        CallTrace shared = fCallTraces.get(callTrace);
        // The first instance seen becomes the shared one, and later equal traces get it back
        // instead of themselves.
        if (shared == null) {
            fCallTraces.put(callTrace, callTrace);
            shared = callTrace;
        }
        return shared;
    }

    public synchronized void clear() {
        fCallTraces.clear();
        // Clearing also drops the filter, so getFilter returns NO_FILTER again.
        fFilter = null;
    }

    /** @param filter ids of the functions to show, null for all */
    public void setFilter(Set<Integer> filter) {
        fFilter = filter;
    }

    public Set<Integer> getFilter() {
        // Never returns null: an unset filter keeps every function.
        return fFilter != null ? fFilter : NO_FILTER;
    }
}
