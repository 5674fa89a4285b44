package com.obbebex.tessy.impex.api;

/**
 * Extension of ImpExTestStep for import purpose
 * 
 */
public interface ImportTestStep extends ImpExTestStep{

	/**
	 * @return value of ignoreAbsCycleValues
	 */
	public boolean getIgnoreAbsCycleValues();
}
