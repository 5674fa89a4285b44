package com.obbebex.tessy.sce.api;

/**
 * pure data class which maps the data stored in the xml format to data attributes
 */
public interface FunctionCall extends TimeStepChildElement, Function, Evaluable {
	
	/**
	 * If a positive value is returned, it indicates the duration of the callcount - 0 represents an infinite call count.
	 * @return the end (exclusive) of the range for callcounts in which the values of this function are executed. E.g. a call count of 
	 * 5 is executed at TimeStep 3 with a timeframe of 3 (TS3 + TS4 + TS5)
	 */
	public int getTimeFrame();
	/**
	 * @param timeframe Specifies the duration of the call count. 0 represents an infinite call count.
	 */
	public void setTimeFrame(int timeframe);
	/**
	 * @return Name of the Function
	 */
	@Override
	public String getName();
	
	/**
	 * Call count at which this call's values take effect; together with getTimeFrame it spans a
	 * range, e.g. count 3 with frame 3 covers calls 3, 4 and 5.
	 */
	public int getCallCount();
	public void setCallCount(int callCount);
	
	/**
	 * Call count observed during execution, set from results and compared with the expected count.
	 */
	public int getActualCallCount();
	public void setActualCallCount(int callCount);
}
