/*
 * Lets a running test execution be asked to stop through cancel and checked through isCanceled.
 */
package com.obbebex.tessy.services;

public interface TestExecutionProgress
{
    void cancel();
    boolean isCanceled();
}
