/*
 * Scenario element that belongs directly to a scenario and returns that scenario.
 */
package com.obbebex.tessy.sce.api;

public interface TimeStepElement extends ScenarioElement {
	
	public Scenario getScenario();

}
