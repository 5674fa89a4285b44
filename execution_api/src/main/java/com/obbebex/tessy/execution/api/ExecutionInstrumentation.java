package com.obbebex.tessy.execution.api;

import com.obbebex.tessy.model.common.api.CoverageType;
import com.obbebex.tessy.model.common.api.InstrumentationType;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * The instrumentation of a test execution as one value: C1 (branch), C2 (MC/DC and MCC) or both,
 * for the test object only or with its called functions. It is the combined form of
 * {@link InstrumentationType} and the selected {@link CoverageType}s.
 */
public enum ExecutionInstrumentation {
    NONE(InstrumentationType.NONE, false, false),
    C1_TESTOBJECT(InstrumentationType.TESTOBJECT_ONLY, true, false),
    C1_CALLEDFUNC(InstrumentationType.CALLED_FUNCTIONS, true, false),
    C2_TESTOBJECT(InstrumentationType.TESTOBJECT_ONLY, false, true),
    C2_CALLEDFUNC(InstrumentationType.CALLED_FUNCTIONS, false, true),
    C12_TESTOBJECT(InstrumentationType.TESTOBJECT_ONLY, true, true),
    C12_CALLEDFUNC(InstrumentationType.CALLED_FUNCTIONS, true, true);

    private final InstrumentationType instrumentationType;
    private final boolean c1;
    private final boolean c2;

    private ExecutionInstrumentation(InstrumentationType instrumentationType, boolean c1, boolean c2) {
        this.instrumentationType = instrumentationType;
        this.c1 = c1;
        this.c2 = c2;
    }

    public InstrumentationType getInstrumentationType() {
        return instrumentationType;
    }

    /**
     * A new set is built on each call; C2 stands for both MCDC and MCC, so C12_TESTOBJECT gives
     * {BRANCH, MCDC, MCC}.
     */
    public Set<CoverageType> getCoverageTypes() {
        Set<CoverageType> result = EnumSet.noneOf(CoverageType.class);
        if (c1) {
            result.add(CoverageType.BRANCH);
        }
        if (c2) {
            result.add(CoverageType.MCDC);
            result.add(CoverageType.MCC);
        }
        return result;
    }

    /**
     * Combines an instrumentation type and coverage types; without C1 or C2 coverage, or with
     * instrumentation type NONE or null, the result is NONE.
     */
    public static ExecutionInstrumentation valueOf(InstrumentationType type, Collection<CoverageType> coverageTypes) {
        boolean c1 = coverageTypes != null && coverageTypes.contains(CoverageType.BRANCH);
        // MCDC or MCC alone counts as C2, so {MCC} reads as C2 and comes back from
        // getCoverageTypes as {MCDC, MCC}; other coverage types are ignored.
        boolean c2 = coverageTypes != null
                && (coverageTypes.contains(CoverageType.MCDC) || coverageTypes.contains(CoverageType.MCC));
        if (type == null || type == InstrumentationType.NONE || (!c1 && !c2)) {
            return NONE;
        }
        // Only TESTOBJECT_ONLY and CALLED_FUNCTIONS occur in the constants; any other
        // instrumentation type finds no match and ends as NONE.
        for (ExecutionInstrumentation value : values()) {
            if (value.instrumentationType == type && value.c1 == c1 && value.c2 == c2) {
                return value;
            }
        }
        return NONE;
    }
}
