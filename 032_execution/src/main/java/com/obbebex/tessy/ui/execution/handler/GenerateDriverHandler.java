/*
 * Adjusts settings before the inherited execution so only the driver is generated, without
 * interface check or run.
 */
package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.tessy.execution.api.ExecutionSettings;

public class GenerateDriverHandler extends ExecuteTestHandler {

    @Override
    protected void prepareExecute(ExecutionSettings settings) {
        settings.setCheckInterface(false);
        settings.setGenerateDriver(true);
        settings.setRun(false);
    }
}
