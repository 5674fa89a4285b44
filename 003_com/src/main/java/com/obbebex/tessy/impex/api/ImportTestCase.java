package com.obbebex.tessy.impex.api;

import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBValue;

import java.util.List;

/**
 * Abstraction for a test case and uniform interface for Exporter and Importer 
 * 
 */
public interface ImportTestCase {

	/**
	 * @return TestCase
	 */
	public abstract TestCase getTestCase();

	/**
	 * @return list of ImportTestStep
	 */
	public abstract List<ImportTestStep> getTestSteps();
	
	/**
	 * Add test steps
	 *  
	 * @param testCaseStepCount number of test steps to add
	 */
	public void addTestSteps(int testCaseStepCount);

	/**
	 * Set an initial test step which contains values which are valid in all test steps <prolog>
	 * 
	 * @param testCaseStepPrologTable
	 */
	public void setTestStepProlog(String testCaseStepPrologTable);
	
	/**
	 * set epilog 
	 * 
	 * @param testCaseStepEpilogTable
	 */
	public void setTestStepEpilog(String testCaseStepEpilogTable);

	/**
	 * Creates ImportTestStep 
	 */
	public ImportTestStep createTestStep(); 
	
	/**
     * Add ImportTestStep stored as child to this test case
     */
	public ImportTestStep addTestStep(); 
	
	/**
	 * Add ImportTestStep stored as child to this test case, add additional information
	 * 
	 * @param testStepNumber
	 * @param name
	 * @param description
	 */
	public ImportTestStep addTestStep(int testStepNumber, String name, String description);

	/**
	 * Add only input value to the test case
	 * 
	 * @param input
	 * @param value
	 */
	public void addInput(TDBInterfaceObject input, TDBValue value);

	
	/**
	 * Add only output value to the test case
	 * 
	 * @param output
	 * @param value
	 */
	public void addOutput(TDBInterfaceObject output, TDBValue value);
	
	/**
	 * Gets a input value from the test case
	 * 
	 * @param tdbObject 
	 * @return
	 */
	public TDBValue getInput(TDBInterfaceObject tdbObject);
	
	/**
	 * Gets a output value from the test case
	 * 
	 * @param key
	 * @return
	 */
	public TDBValue getOutput(TDBInterfaceObject key); 

	/**
	 * Distribute test case prolog values to all test steps
	 */
	public void expandTestSteps();
}
