/*
 * Root of a scenario project. It holds the work tasks and the list of scenarios, the step width,
 * time unit and cycle time, the file version and an optional mode variable. It is tied to a test
 * object and can be persisted back to it.
 */
package com.obbebex.tessy.sce.api;

import com.obbebex.tessy.model.common.api.TestObject;

import java.util.List;

public interface ScenarioProject extends ScenarioElement {

	/**
	 * Some general settings for the worktask (time vs. crank triggered)
	 */
	public List<WorkTask> getWorkTasks();


	public TestObject getTestObject();

	public List<Scenario> getScenarioList();

	public int getStepWidth();

	public void setTimeStep(int timeStep);


	public String getTimeUnit();

	public void setTimeUnit(String timeUnit);

	public void adaptSort(int[] sequence);

	public void setFileversion(int fileversion);
	public int getFileversion();

	public void persistToTestObject();

	public boolean deleteScenario(Scenario scenario);

	public int getCycleTime();

	public Variable getModeVariable();

	public void setModeVariable(Variable modeVariable);


}
