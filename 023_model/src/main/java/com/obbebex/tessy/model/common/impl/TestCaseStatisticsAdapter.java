/*
 * Exposes total, passed, failed and not-executed test case counts from a test result DAO. Each
 * getter reads its count from the DAO on every call; the adapter stores nothing else and computes
 * no count itself.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.tessy.model.common.api.TestCaseStatistics;
import com.obbebex.tessy.model.persistence.api.ITestResultDAO;

public class TestCaseStatisticsAdapter implements TestCaseStatistics {

    private final ITestResultDAO testDataDAO;

    TestCaseStatisticsAdapter(ITestResultDAO persistence) {
        this.testDataDAO = persistence;
    }

    @Override
    public int getTotal() {
        return testDataDAO.getTotalTestCases();
    }

    @Override
    public int getPassed() {
        return testDataDAO.getPassedTestCases();
    }

    @Override
    public int getFailed() {
        return testDataDAO.getFailedTestCases();
    }

    @Override
    public int getNotExecuted() {
        return testDataDAO.getNotExecutedTestCases();
    }

}
