package com.obbebex.tessy.model.persistence.api;

import java.sql.Date;

/**
 * DAO representing a TestRun. A TestRun is a snapshot of execution results.
 *
 */
public interface ITestRunDAO extends IBaseDAO,
                                     ITestResultDAO {
	
	/**
	 * The date of this run, as java.sql.Date.
	 */
	public Date getDate();
}
