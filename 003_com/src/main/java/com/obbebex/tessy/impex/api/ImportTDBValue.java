package com.obbebex.tessy.impex.api;

import com.obbebex.tessy.tdb.api.TDBValue;

/**
 * Synchronize the value cycle behaviour with ascii representation 
 *
 */
public interface ImportTDBValue extends TDBValue {

	/**
	 * @return special <none> value
	 */
	public TDBValue getNoneValue();
	
	/**
	 * @return special <ignore> value
	 */
	public TDBValue getIgnoreValue();

	/**
	 * @return true if the value is set for all cycles
	 */
	public boolean isEachCyleValue();

	/**
	 * Checks if a absolute cycle values containing in expected values
	 * 
	 * @return true if abs value is set
	 */
	public boolean isAbsCycleValue();

	/**
	 * @return input vector as ascii values
	 */
	public String getInputVector();

	/**
	 * @return output vector as ascii values
	 */
	public String getOutputVector();
	
	/**
	 * Set input value to a vector
	 * 
	 * @param cycleCount
	 * @param asciiValue
	 */
	public void setInputVectorValue(int cycleCount, String asciiValue);
	
	/**
	 * Set output value to a vector
	 * 
	 * @param cycleCount
	 * @param asciiValue
	 * @param report if true then asciiValue will be add to report vector
	 */
	public void setOutputVectorValue(int cycleCount, String asciiValue, boolean report);
	
	/**
	 * Create a proxy of simulation TDBValue and sets the input/output vector
	 * @return proxy value for simulation
	 */
	public TDBValue getProxy();	
}
