package com.obbebex.tessy.scenarioeditor.views;

import com.obbebex.tessy.sce.api.UserCode;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;

public class CodeViewController {

	private UserCode code;

	protected CodeViewController() {

	}

	public void safeState(String text) {

		// Skipped if no snippet was loaded, since code is only set by getInitialInput or a previous
		// save.
		if (code != null) {
			code.setCode(text);
		}
		code = ScenarioEditorController.getInstance()
				.getSelectedCodeSnippet();
	}

	

	public String getInitialInput() {
		code = ScenarioEditorController.getInstance()
				.getSelectedCodeSnippet();
		return (code != null) ? code.getCode() : "";
	}

	public boolean isEditible() {

		return true;
	}

}
