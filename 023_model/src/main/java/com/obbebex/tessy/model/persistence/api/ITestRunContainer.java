package com.obbebex.tessy.model.persistence.api;

import java.util.Collection;

/**
 * DAO representing an element that can contain test runs
 *
 */
public interface ITestRunContainer extends IContainerDAO {
	
	/**
	 * Holds test runs, which are snapshots of results, and lets them be added and removed.
	 */
	public Collection<ITestRunDAO> getTestRuns();
	
	
	public void addTestRun(ITestRunDAO t);
	
	
	public void removeTestRun(ITestRunDAO t);
}
