package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.core.Activator;
import com.obbebex.tessy.scenarioeditor.controller.ScenarioEditorController;

/**
 * Lazily creates one shared scenario editor controller from scenario content passed in system
 * properties. init sets the content on the controller class and creates and initializes the
 * instance only when both properties are non-empty. getScenarioEditorController calls init while
 * the field is null, so without the properties it returns null and tries again on every call.
 * reset makes the next get initialize again.
 */
public class ScenarioHelper {

	private static ScenarioEditorController scenarioEditorController;
	

	public static void init() {
		Activator.logInfo("Init Scenario helper!");
		try {
			// The property keys begin with a dash and are read as they stand.
			String scenarioContent = System.getProperty("-scenarioContent");
			String scenarioIDBContent = System.getProperty("-scenarioIDBContent");
			if(scenarioContent != null && scenarioContent.length() > 0 && scenarioIDBContent != null 
					&& System.getProperty("-scenarioIDBContent").length() > 0) {
				
				ScenarioEditorController.setScenarioIDBContent(scenarioIDBContent);
				ScenarioEditorController.setScenarioContent(scenarioContent);
				scenarioEditorController = ScenarioEditorController.getInstance(false);
				scenarioEditorController.initProject(false);
			}
		} catch (Exception e) {
			// Errors are logged only; if initProject fails after getInstance, the field still
			// holds the instance.
			Activator.logError("ScenarioHelper::init()", e);
		}
	}
	
	public static void reset() {
		scenarioEditorController = null;
	}
	
	public static ScenarioEditorController getScenarioEditorController() {
		if (scenarioEditorController == null) {
			init();
		}
		return scenarioEditorController;
	}
}
