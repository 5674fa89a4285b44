package com.obbebex.tessy.model.common.api;

import java.util.HashSet;
import java.util.Set;

/**
 * The flags are persisted as a bit field using ordinals. Reordering constants or inserting one
 * before the end changes stored values.
 */
public enum ModuleState {
    /** For modules after analyzing was completed */
    ANALYZED, /**
     * Set for modules if all files are present
     */
    FILES_AVAILABLE,
    /**
     * Set for modules if file time stamps like stored in the database and not
     * available any more, this indicates a revision change. After a new
     * analyzation of the module this flag is cleared again, time stamps are
     * updated. To display this state to the user, a check of all file time
     * stamps is required.<br>
     */
    FILES_CHANGED,
    /**
     * This flag is set for modules having changed environment settings.
     */
    ENVIRONMENT_CHANGED,
    /**
     * This flag is set by the analyzer if a previously identified test object
     * was removed or changed (name or type). May be "forced" as long as the
     * interface really has changed.
     */
    INTERFACE_CHANGED,
    /**
     * This flag is usually set when reading a project which has been created
     * with an previous Tessy version and the module exists within an old target
     * thus no environment information is available
     */
    UNKNOWN_ENVIRONMENT,
    /**
     * Set by the analyzer if the last analyze failed. Reset by the analyzer if
     * an analysis is done and not failed. A module with this flag is not
     * suitable for any operation and needs be analyzed for it to work.
     */
    ANALYZE_FAILED,
    /**
     * Set when exports are ok but the test needs be build because of changed
     * information at a lower level (like property data or test cases) the module
     * is marked as forced
     *
     */
    FORCE_MAKE;

    // bits 0 ... 7
    private static final int Shift = 0;
    /**
     * The mask keeps only bits 0 to 7, so a ninth constant would be dropped by toSet.
     */
    private static final long Mask = 0x000000FF;

    /**
     * Each flag sets the bit for its ordinal. For example, ANALYZED and ENVIRONMENT_CHANGED give 1
     * | 8 = 9. No items gives 0, and a duplicate has no extra effect.
     */
    public static long toLong(final ModuleState... items) {
        long result = 0;
        for (final ModuleState item : items) {
            result |= 1L << item.ordinal();
        }
        return result << Shift;
    }

    public static long toLong(final Set<ModuleState> set) {
        long result = 0;
        for (final ModuleState item : set) {
            result |= 1L << item.ordinal();
        }
        return result << Shift;
    }

    public static Set<ModuleState> toSet(final long value) {
        final Set<ModuleState> result = new HashSet<ModuleState>();
        // Higher bits in value are ignored, so this field can share a long with other data.
        final long myValue = (value & getMask()) >> getShift();

        for (final ModuleState item : values()) {
            final long bit = 1L << item.ordinal();
            if ((myValue & bit) != 0) {
                result.add(item);
            }
        }
        return result;
    }

    public static long getMask() {
        return Mask;
    }

    public static long getShift() {
        return Shift;
    }
}
