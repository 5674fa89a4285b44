/*
 * Work task triggered on a time cycle. It is configured by a start time, a cycle time, a time unit
 * string and an integer mode, each readable and writable.
 */
package com.obbebex.tessy.sce.api;

/**
 * maps to WorkTask in xml format
 */
public interface TimeBasedWorkTask extends WorkTask {
	public int getStartTime();


	public int getCycleTime();


	public String getTimeUnit();


	public int getMode();


	public void setStartTime(int startTime);


	public void setCycleTime(int cycleTime);


	public void setTimeUnit(String timeUnit);


	public void setMode(int mode);



}
