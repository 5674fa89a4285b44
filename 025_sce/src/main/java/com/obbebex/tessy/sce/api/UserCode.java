package com.obbebex.tessy.sce.api;

/**
 * This class represents the UserCode written in a testcase
 */
public interface UserCode extends TimeStepChildElement {
	
	/**
	 * User code text.
	 */
	public String getCode();

	public void setCode(String code);
}
