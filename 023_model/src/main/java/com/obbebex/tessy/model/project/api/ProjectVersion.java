/*
 * Integer project format versions in ascending order, with CURRENT equal to TESSY_3_1_8 and
 * DEFAULT equal to TESSY_3_0.
 */
package com.obbebex.tessy.model.project.api;

public final class ProjectVersion {

    public static final int TESSY_3_0 = 0;
    public static final int TESSY_3_0_28 = 1;
    public static final int TESSY_3_1 = 2;
    public static final int TESSY_3_1_8 = 3;
    public static final int CURRENT = 3;

    public static final int DEFAULT = TESSY_3_0;

    /**
     * Accepts every value at or below CURRENT and rejects only newer versions.
     */
    public static final boolean isSupported(final int projectVersion) {
        if(projectVersion <= CURRENT) {
            return true;
        }
        return false;
    }
}
