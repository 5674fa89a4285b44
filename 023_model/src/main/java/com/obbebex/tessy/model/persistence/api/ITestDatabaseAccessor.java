/*
 * Connects to a test database and returns an ITestDatabase, and also disconnects or shuts it down.
 */
package com.obbebex.tessy.model.persistence.api;

public interface ITestDatabaseAccessor {

	public void shutdown();


	public ITestDatabase connect();


	public void disconnect();

}
