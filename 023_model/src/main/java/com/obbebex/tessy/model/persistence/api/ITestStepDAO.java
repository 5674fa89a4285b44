package com.obbebex.tessy.model.persistence.api;

/**
 * DAO representing a TestStep. These can be created inside test cases.
 *
 */
public interface ITestStepDAO extends ITestItemDAO {
	
	/**
	 * @return repeat count of the test step
	 */
	public int getRepeatCount();
	
	
	/**
	 * @param rc repeat count of the test step
	 */
	public void setRepeatCount(int rc);
}
