/*
 * Work task triggered by crankshaft segments rather than by time. It is configured by the segment
 * count, the names of the engine speed variable and the actual segment variable, and the current
 * and initial crankshaft positions, each with a getter and a setter.
 */
package com.obbebex.tessy.sce.api;

/**
 * maps to WorkTask in xml format
 */
public interface SegmentBasedWorkTask extends WorkTask {

	public void setSegmentCount(int segmentCount);
	public void setEngineSpeedVariableName(String engineSpeedVariableName);
	public void setActualSegmentVariableName(String actualSegmentVariableName);
	public void setCrankShaftPosition(int crankShaftPosition);
	public void setInitialCrankShaftPosition(int initialCrankShaftPosition);
	public int getSegmentCount();
	public String getEngineSpeedVariableName();
	public String getActualSegmentVariableName();
	public int getCrankShaftPosition();
	public int getInitialCrankShaftPosition();




}
