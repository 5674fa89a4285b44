/*
 * Result of WorkTaskHelper's check: three rejection reasons, or OK.
 */
package com.obbebex.tessy.sce.workTask;

public enum WorkTaskCandidateState {
    PARAM,
    RETURN,
    SET,
    OK
}
