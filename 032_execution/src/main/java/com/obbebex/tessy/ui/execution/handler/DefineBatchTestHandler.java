/*
 * Binds the execution handler to DEFINE_BATCH_TEST and always returns true from showDialog.
 */
package com.obbebex.tessy.ui.execution.handler;

import com.obbebex.tessy.ui.execution.ExecutionOperation;

public class DefineBatchTestHandler extends ExecutionHandler {

	@Override
	protected ExecutionOperation getOperation() {
		return ExecutionOperation.DEFINE_BATCH_TEST;
	}
	
	@Override
	protected boolean showDialog() {
		return true;
	}
}
