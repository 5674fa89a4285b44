/*
 * Supplies the test report generation operation to the inherited ExecutionHandler behaviour
 * through getOperation.
 */
package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.tessy.ui.execution.ExecutionOperation;

public class GenerateTestReportHandler extends ExecutionHandler {

    @Override
    protected ExecutionOperation getOperation() {
        return ExecutionOperation.GENERATE_TEST_REPORT;
    }
}
