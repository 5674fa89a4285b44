/*
 * Declares a timed function call in a scenario, with an expected call count and a resettable count
 * of actual calls.
 */
package com.obbebex.tessy.sce.api;

public interface CalledFunction  extends TimeStepChildElement, Function, Evaluable {
	
	public int getTimeFrame();
	public void setTimeFrame(int time) ; 
	
	//Function
	public String getName();	
	
	
	public int getCallCount(); 
	public void setCallCount(int callCount);

	public int getActualCallCount();
	public void resetActualCallCount();
}
