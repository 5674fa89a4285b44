/*
 * Supplies the batch report generation operation to the inherited ExecutionHandler behaviour
 * through getOperation.
 */
package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.tessy.ui.execution.ExecutionOperation;

public class GenerateBatchReportHandler extends ExecutionHandler {

    @Override
    protected ExecutionOperation getOperation() {
        return ExecutionOperation.GENERATE_BATCH_REPORT;
    }
}
