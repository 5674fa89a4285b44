package com.obbebex.tessy.sce.api;

import com.obbebex.tessy.model.common.api.TestStep;

import java.util.List;

/**
 * This class functions as a container consisting of the Interface TimeStepChildElements thereby representing
 * a TimeStep in the cte-file
 */
public interface TimeStep extends TimeStepElement, Evaluable, TestStep {
	/**
	 * INIT is the step before the first one, NORMAL is a regular step, and EOF is the
	 * end-of-scenario step.
	 */
	public static enum TimeStepType {
		INIT, NORMAL, EOF
	};

	/**
	 * number starts at 0. values < 0 are used for the first/last timestep
	 */
	public int getNumber();

	/** expensive method - do not over-use! */
	public List<TimeStepChildElement> getChildren();


	@Override
	public boolean equals(final Object other);

	/**
	 * Kind of step; only NORMAL steps have numbers from 0 upward.
	 */
	public TimeStepType getType();


	/**
	 * True when the step holds test data; steps without it can be skipped when generating.
	 */
	public boolean hasData();


	public void removeTestData();


	public void setTimestepId(long timestepId);

	/**
	 * Expected call trace of this step; getActualCallTrace returns the one recorded during
	 * execution.
	 */
	public List<ScenarioCalltraceFunction> getCallTrace();
	public List<CallTraceElement> getActualCallTrace();

	/*
	 * Workaround for test management. Test User interface. CTE modifies the TimeStep on every check,
	 * even if it has not executed that TimeStep.
	 * we put a flag so that this TimeStep has test states.
	 */
	public boolean hasTempData();
	public void setHasTempData(boolean hasTempData);

}
