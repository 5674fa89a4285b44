/*
 * Looks up folder, module, test object, test run, test case and scenario test case DAOs. Each kind
 * has exactly two lookups, one by its own id and one by its foreign id.
 */
package com.obbebex.tessy.model.persistence.api;

public interface IPersistenceQueryService {
	
	public IFolderDAO getFolderById(long id);
	
	
	public IFolderDAO getFolderByForeignId(long foreignId);
	
	
	public IModuleDAO getModuleById(long id);
	
	
	public IModuleDAO getModuleByForeignId(long foreignId);
	
	
	public ITestObjectDAO getTestObjectById(long id);
	
	
	public ITestObjectDAO getTestObjectByForeignId(long foreignId);
	
	
	public ITestRunDAO getTestRunById(long id);
	
	
	public ITestRunDAO getTestRunByForeignId(long foreignId);
	
	
	public ITestCaseDAO getTestCaseById(long id);
	
	
	public ITestCaseDAO getTestCaseByForeignId(long foreignId);
	
	
	public IScenarioTestCaseDAO getScenarioTestCaseById(long id);
	
	
	public IScenarioTestCaseDAO getScenarioTestCaseByForeignId(long foreignId);
}
