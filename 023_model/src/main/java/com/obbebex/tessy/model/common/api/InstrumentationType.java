/*
 * Lists the three instrumentation choices, each with a display name, a mask from
 * ExecutionInstrumentation and the test types it applies to. The static helpers filter the
 * constants by test type and return a TreeSet, which orders them by declaration order. A separate
 * helper maps a collection of execution states back to a single choice.
 */
package com.obbebex.tessy.model.common.api;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * This is the definition of available instrumentation types in one place.
 */
public enum InstrumentationType implements ExecutionInstrumentation {

    NONE("None", INSTRUMENT_NONE, TestType.UNIT, TestType.COMPONENT), //
    TESTOBJECT_ONLY("Test Object Only", INSTRUMENT_TESTOBJECT_ONLY, TestType.UNIT), //
    CALLED_FUNCTIONS("Test Object and Called Functions", INSTRUMENT_CALLED_FUNCTIONS, TestType.UNIT, TestType.COMPONENT); //

    private final String name;
    private final int mask;
    private final Set<TestType> testTypes;

    private InstrumentationType(final String name, final int mask, final TestType... testTypes) {
        this.name = name;
        this.mask = mask;

        // A null or empty argument gives an empty set, because EnumSet.copyOf throws on an empty
        // plain collection, having no element from which to learn the enum type.
        if ((testTypes == null) || (testTypes.length == 0)) {
            this.testTypes = EnumSet.noneOf(TestType.class);
        } else {
            this.testTypes = EnumSet.copyOf(Arrays.asList(testTypes));
        }
    }

    @Override
    public int getMask() {
        return mask;
    }

    public String getName() {
        return name;
    }

    public Set<TestType> getTestTypes() {
        return Collections.unmodifiableSet(testTypes);
    }

    public static Set<InstrumentationType> getInstrumentationTypes(final TestType testType) {
        final Set<InstrumentationType> instrumentationTypes = new TreeSet<>();
        for (final InstrumentationType type : InstrumentationType.values()) {
            if (type.getTestTypes().contains(testType)) {
                instrumentationTypes.add(type);
            }
        }
        return instrumentationTypes;
    }

    public static Set<InstrumentationType> getInstrumentationTypes(final Collection<TestType> testTypes) {
        final Set<InstrumentationType> instrumentationTypes = new TreeSet<>();
        for (final InstrumentationType type : InstrumentationType.values()) {
            // A type qualifies if it shares at least one test type with the argument, so an empty
            // collection gives an empty result.
            if (!Collections.disjoint(type.getTestTypes(), testTypes)) {
                instrumentationTypes.add(type);
            }
        }
        return instrumentationTypes;
    }

    public static InstrumentationType getInstrumentationType(final Collection<TestExecutionState> states) {
        if (states == null) {
            return NONE;
        }

        // only instrumentation states
        final Set<TestExecutionState> instrumentationStates = new HashSet<>(states);
        // Works on a copy that keeps only the instrumentation states, so other execution states
        // cannot affect the result and the caller's collection is left unchanged.
        instrumentationStates.retainAll(TestExecutionState.getInstrumentationStates());

        // The test-object-only state alone yields NONE, and together with at least one other
        // instrumentation state it yields TESTOBJECT_ONLY. Without it, any other instrumentation
        // state yields CALLED_FUNCTIONS, and none at all yields NONE.
        if (instrumentationStates.remove(TestExecutionState.INSTRUMENTATION_TESTOBJECT_ONLY)) {
            return instrumentationStates.isEmpty() ? NONE : TESTOBJECT_ONLY;
        }
        else {
            return instrumentationStates.isEmpty() ? NONE : CALLED_FUNCTIONS;
        }
    }

}
