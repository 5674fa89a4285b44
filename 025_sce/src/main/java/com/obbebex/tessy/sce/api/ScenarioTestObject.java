/*
 * Test object that wraps another test object and carries a scenario added to it.
 */
package com.obbebex.tessy.sce.api;

import com.obbebex.tessy.model.common.api.TestObject;

public interface ScenarioTestObject extends TestObject {

	public TestObject getDelegatedTestObject();

	public Scenario getScenario();

	public void addScenario(Scenario scenario);
}
