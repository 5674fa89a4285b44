/*
 * Scenario element placed inside a time step, giving access to its parent and owning time step.
 */
package com.obbebex.tessy.sce.api;

public interface TimeStepChildElement extends ScenarioElement {

	public ScenarioElement getParent();

	public TimeStep getTimeStep();
}
