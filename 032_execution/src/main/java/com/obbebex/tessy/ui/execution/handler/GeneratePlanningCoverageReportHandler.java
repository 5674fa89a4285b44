/*
 * Supplies the planning coverage report operation to the inherited ExecutionHandler behaviour
 * through getOperation.
 */
package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.tessy.ui.execution.ExecutionOperation;

public class GeneratePlanningCoverageReportHandler extends ExecutionHandler {

    @Override
    protected ExecutionOperation getOperation() {
        return ExecutionOperation.GENERATE_PLANNING_COVERAGE_REPORT;
    }
}
