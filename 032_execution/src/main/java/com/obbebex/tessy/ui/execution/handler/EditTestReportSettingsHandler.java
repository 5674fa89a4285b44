/*
 * Same behavior as GenerateTestReportHandler, except showDialog always returns true.
 */
package com.obbebex.tessy.ui.execution.handler;

public class EditTestReportSettingsHandler extends GenerateTestReportHandler {

	@Override
	protected boolean showDialog() {
		return true;
	}
}
