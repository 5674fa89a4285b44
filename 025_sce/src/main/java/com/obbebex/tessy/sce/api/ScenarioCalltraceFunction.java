package com.obbebex.tessy.sce.api;

import java.util.List;

/**
 * Calltrace for cases
 * ScenarioCalltraceFunction is plain data container.It has no intelligence:
 * Its user interface needs to be implemented independently. 
 * 
 */
public interface ScenarioCalltraceFunction extends TimeStepChildElement {
	/**
	 * Role of a node in a case call trace: the work task, a component function, or a function it
	 * calls.
	 */
	public enum Type{WORKTASK, COMPONENT, CALLED};

	@Override
	public long getId();
	@Override
	public String getName();
	/**
	 * Functions called beneath this node, in call order as held by the list.
	 */
	public List<ScenarioCalltraceFunction> getCalltrace();
	public Type getType();
	@Override
	public ScenarioElement getParent();
	public Function getFunction();
	public int getCallCount();
	
	
	/**
	 * Returns whether cf was found and removed from this node's call trace.
	 */
	public boolean removeFromCalltrace(ScenarioCalltraceFunction cf);	
}
