package com.obbebex.tessy.sce.api;

/**
 * Callback interface registered on a Scenario to learn that its content changed.
 */
public interface ScenarioContentChangedListener {
	/* 
	 * This method gets called on a content change of the scenario file
	 */
	public void contentChanged();

}
