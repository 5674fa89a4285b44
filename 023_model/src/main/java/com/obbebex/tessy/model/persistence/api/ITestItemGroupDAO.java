package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.TestItemType;

import java.util.Set;

/**
 * DAO representing an element that can contain test items
 *
 */
public interface ITestItemGroupDAO extends ITestItemContainerDAO {	
	
	/**
	 * Create a test item group in database
	 * @param name
	 */
	public ITestItemGroupDAO createTestItemGroup(String name);
	
	
	/**
	 * Create a test item group in database
	 * @param types
	 * @param name
	 */
	public ITestItemGroupDAO createTestItemGroup(Set<TestItemType> types, String name);
	
	
	/**
	 * Creates a test case or scenario in this group; the types overload sets the item types on the
	 * new item.
	 */
	public ITestCaseDAO createTestCase(String name);
	
	
	public ITestCaseDAO createTestCase(Set<TestItemType> types, String name);
	
	
	public IScenarioTestCaseDAO createScenario(String name);	
}
