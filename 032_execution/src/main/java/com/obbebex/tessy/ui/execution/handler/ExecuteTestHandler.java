/*
 * Binds the execution handler to EXECUTE_TEST. The test-case and settings-editing handlers inherit
 * this binding.
 */
package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.tessy.ui.execution.ExecutionOperation;

public class ExecuteTestHandler extends ExecutionHandler {
	
	@Override
	protected ExecutionOperation getOperation() {
		return ExecutionOperation.EXECUTE_TEST;
	}

	
}
