/*
 * Empty implementation of ScenarioControllerListener; subclasses override only the callbacks they
 * need.
 */
package com.obbebex.tessy.scenarioeditor.views;

public class ScenarioControllerAdapter implements ScenarioControllerListener{

	@Override
	public void saveRequested() {
	}

	@Override
	public void scenarioChanged() {
	}
}
