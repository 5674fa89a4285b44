/*
 * Enumerates the coverage measures. Each one carries a lowercase identifier, display names, a bit
 * mask, the TestExecutionState instrumentation that produces it, attribute names for its enable
 * flag and its minimum, and the test types it applies to. Static lookups map identifiers to
 * constants and translate between sets of coverage types and sets of instrumentation states. MCDC
 * and MCC share INSTRUMENTATION_C2, so that translation is not one-to-one. The supported set holds
 * every constant, which leaves the unsupported set empty.
 */
package com.obbebex.tessy.model.common.api;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public enum CoverageType implements ExecutionInstrumentation
{
    STATEMENT("c0", "C0", "Statement Coverage", 0x00000002, TestExecutionState.INSTRUMENTATION_C0, "Enable C0 Coverage", "Minimum C0 Coverage", TestType.UNIT, TestType.COMPONENT),

    BRANCH("c1", "C1", "Branch Coverage", 0x00000004, TestExecutionState.INSTRUMENTATION_C1, "Enable C1 Coverage", "Minimum C1 Coverage", TestType.UNIT, TestType.COMPONENT),

    DECISION("dc", "DC", "Decision Coverage", 0x00001008, TestExecutionState.INSTRUMENTATION_DC, "Enable DC Coverage", "Minimum DC Coverage", TestType.UNIT, TestType.COMPONENT),

    /**
     * Shares INSTRUMENTATION_C2 with MCC, so translating that state back gives both types.
     */
    MCDC("mcdc", "MC/DC", "Modified Condition / Decision Coverage", 0x00000108, TestExecutionState.INSTRUMENTATION_C2, "Enable MC/DC Coverage", "Minimum MC/DC Coverage",
            TestType.UNIT, TestType.COMPONENT),

    MCC("mcc", "MCC", "Multiple Condition Coverage", 0x00000208, TestExecutionState.INSTRUMENTATION_C2, "Enable MCC Coverage", "Minimum MCC Coverage", TestType.UNIT,
            TestType.COMPONENT),

    /**
     * Applies to unit tests only, while FUNCTION below applies to component tests only.
     */
    ENTRY_POINT("epc", "EPC", "Entry Point Coverage", 0x00002000, TestExecutionState.INSTRUMENTATION_EPC, "Enable EPC Coverage", "Minimum EPC Coverage", TestType.UNIT),

    FUNCTION("fc", "FC", "Function Coverage", 0x00004000, TestExecutionState.INSTRUMENTATION_FC, "Enable FC Coverage", "Minimum FC Coverage", TestType.COMPONENT);

    /**
     * Holds every constant, so isSupportedCoverageType is true for any non-null type and false for
     * null.
     */
    private static final EnumSet<CoverageType> supportedTypes = EnumSet.allOf(CoverageType.class);

    /**
     * Complement of all constants, and therefore always empty.
     */
    private static final EnumSet<CoverageType> unsupportedTypes = EnumSet.complementOf(supportedTypes);

    /**
     * Filled by the static block below. Enum constructors may not read non-constant static fields,
     * so the map can only be built after all constants exist.
     */
    private static final Map<String, CoverageType> typeMap = new HashMap<String, CoverageType>();

    private final String identifier;

    private final String shortName;

    private final String fullName;

    private final int mask;

    private final TestExecutionState executionState;

    private final String enableCoverageAttributeName;

    private final String minimumCoverageAttributeName;

    private final Set<TestType> testTypes;

    static
    {
        for (CoverageType type : values())
        {
            typeMap.put(type.getIdentifier(), type);
        }
    }

    private CoverageType(
        String identifier,
        String shortName,
        String fullName,
        int mask,
        TestExecutionState executionState,
        String enableCoverageAttributeName,
        String minimumCoverageAttributeName,
        TestType... testTypes)
    {
        this.identifier = identifier;
        this.shortName = shortName;
        this.fullName = fullName;
        this.mask = mask;
        this.executionState = executionState;
        this.enableCoverageAttributeName = enableCoverageAttributeName;
        this.minimumCoverageAttributeName = minimumCoverageAttributeName;

        // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not an
        // EnumSet, so an empty or null varargs array takes the noneOf branch instead.
        if ((testTypes == null) || (testTypes.length == 0))
        {
            this.testTypes = EnumSet.noneOf(TestType.class);
        }
        else
        {
            this.testTypes = EnumSet.copyOf(Arrays.asList(testTypes));
        }
    }

    public int getMask()
    {
        return mask;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public String getShortName()
    {
        return shortName;
    }

    public String getFullName()
    {
        return fullName;
    }

    public TestExecutionState getExecutionState()
    {
        return executionState;
    }

    public String getEnableCoverageAttributeName()
    {
        return enableCoverageAttributeName;
    }

    public String getMinimumCoverageAttributeName()
    {
        return minimumCoverageAttributeName;
    }

    /**
     * Returns a read-only view, so callers cannot alter a constant's shared test-type set.
     */
    public Set<TestType> getTestTypes()
    {
        return Collections.unmodifiableSet(testTypes);
    }

    /**
     * Matches the identifier exactly and case-sensitively: "c1" gives BRANCH, while "C1", unknown
     * strings and null give null.
     */
    public static CoverageType getCoverageType(String identifier)
    {
        return typeMap.get(identifier);
    }

    /**
     * A null array yields an immutable empty set; any other array is handed to the collection
     * overload.
     */
    public static Set<TestExecutionState> getExecutionStates(CoverageType... coverageTypes)
    {
        if (coverageTypes == null)
        {
            return Collections.emptySet();
        }

        return getExecutionStates(Arrays.asList(coverageTypes));
    }

    /**
     * Reduces the types to their instrumentation states in a HashSet, so duplicates merge: MCDC
     * and MCC together give the single state INSTRUMENTATION_C2. A null element throws
     * NullPointerException on getExecutionState.
     */
    public static Set<TestExecutionState> getExecutionStates(Collection<CoverageType> coverageTypes)
    {
        if (coverageTypes == null)
        {
            return Collections.emptySet();
        }

        Set<TestExecutionState> instrumentations = new HashSet<TestExecutionState>();

        for (CoverageType type : coverageTypes)
        {
            instrumentations.add(type.getExecutionState());
        }

        return instrumentations;
    }

    public static Set<CoverageType> getCoverageTypes(TestExecutionState... instrumentations)
    {
        if (instrumentations == null)
        {
            return Collections.emptySet();
        }

        return getCoverageTypes(Arrays.asList(instrumentations));
    }

    /**
     * Scans all constants in declaration order and keeps each one whose state is in the given
     * collection. The TreeSet orders the result by ordinal, so {INSTRUMENTATION_C2} gives [MCDC,
     * MCC]. For null input the method returns an immutable empty set; otherwise it returns a new
     * mutable TreeSet.
     */
    public static Set<CoverageType> getCoverageTypes(Collection<TestExecutionState> instrumentations)
    {
        if (instrumentations == null)
        {
            return Collections.emptySet();
        }

        Set<CoverageType> types = new TreeSet<CoverageType>();

        for (CoverageType type : values())
        {
            if (instrumentations.contains(type.getExecutionState()))
            {
                types.add(type);
            }
        }

        return types;
    }

    public static boolean isSupportedCoverageType(CoverageType type)
    {
        return supportedTypes.contains(type);
    }

    /**
     * Both set getters wrap the shared EnumSets in read-only views.
     */
    public static Set<CoverageType> getSupportedCoverageTypes()
    {
        return Collections.unmodifiableSet(supportedTypes);
    }

    public static Set<CoverageType> getUnsupportedCoverageTypes()
    {
        return Collections.unmodifiableSet(unsupportedTypes);
    }
}
