package com.obbebex.ite.tessy.logic.api;

/**
 * Define interface to get coverage details.
 */

public interface CoverageXMLEntity {
    /**
     * Returns the coverage percentage for C1 coverage or {@code Integer.MIN_VALUE} if coverage can not be calculated.
     */
    int getC1Coverage();

    /**
     * Returns the coverage percentage for MCC coverage or {@code Integer.MIN_VALUE} if coverage can not be calculated.
     */
    int getMCCCoverage();


    /**
     * Returns the coverage percentage for MC/DC coverage or {@code Integer.MIN_VALUE} if coverage can not be calculated.
     */
    int getMCDCCoverage();
}
