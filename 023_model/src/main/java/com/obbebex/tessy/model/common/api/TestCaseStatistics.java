/*
 * Reports total, passed, failed and not-executed test case counts as ints.
 */
package com.obbebex.tessy.model.common.api;

public interface TestCaseStatistics {

    int getTotal();

    int getPassed();

    int getFailed();

    int getNotExecuted();

}
