/*
 * Defines one step of a TestCase, with its own step number, the case number, a repeat count, and
 * an overwrite from another step.
 */
package com.obbebex.tessy.model.common.api;

import com.obbebex.tessy.model.persistence.api.ITestStepDAO;

public interface TestStep extends TestItem<ITestStepDAO> {
    TestCase getTestCase();

    int getTestCaseNumber();

    int getTestStepNumber();
    
    void setTestStepNumber(int number);

    int getRepeatCount();

    void setRepeatCount(int repeatCount);

    void overwrite(TestStep step);

}
