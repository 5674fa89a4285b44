/*
 * Supplies the execution coverage report operation to the inherited ExecutionHandler behaviour
 * through getOperation.
 */
package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.tessy.ui.execution.ExecutionOperation;

public class GenerateExecutionCoverageReportHandler extends ExecutionHandler {

    @Override
    protected ExecutionOperation getOperation() {
        return ExecutionOperation.GENERATE_EXECUTION_COVERAGE_REPORT;
    }
}
