package com.obbebex.tessy.model.persistence.api;

import com.obbebex.tessy.model.common.api.TestObject;

import java.util.Collection;

/**
 * DAO representing a Module. A Module is a container for test functions (test objects). <br/>
 * These can be created at document or folder level.
 *
 */
public interface IModuleDAO extends ITestResultDAO,
									IEnvironmentProviderDAO,
									ITestObjectContainerDAO,
									ICoverageSelectionProviderDAO {

	/**
	 * Creates a test object of the given type in this module; the overload that takes a foreignId
	 * links it to a model element.
	 */
	public ITestObjectDAO createTestObject(TestObject.Type type, String name);
	
	
	public ITestObjectDAO createTestObject(long foreignId, TestObject.Type type, String name);
	

	/**
	 * Creates one DAO for each given test object and returns the created DAOs.
	 */
	public Collection<ITestObjectDAO> createTestObjects(Collection<TestObject> testObjects);
	
	
	public Collection<ITestObjectDAO> getTestObjects();
}
