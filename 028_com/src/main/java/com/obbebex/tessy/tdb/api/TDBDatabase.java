package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.tdb.database.TestDatabase;

/**
 * Per-module registry of test databases; getDatabase is meaningful only for a registered module.
 */
public interface TDBDatabase
{
	public TestDatabase getDatabase(Module module);
	
	/**
	 * @brief Register a module in the database.
	 * @param[in] module Module that should be registered
	 * @return True if the registration is done
	 */
	public boolean registerModule(Module module, Object object) throws Exception;
	
	/**
	 * @brief Unregister a module in the database.
	 * @param[in] module Module that should be unregistered.
	 */
	public void unregisterModule(Module module, Object object);
	
	/**
	 * @brief Check if a module is registered.
	 * @param[in] module Module that should be checked
	 * @return True if the module is registered otherwise false
	 */
	public boolean isModuleRegistered(final Module module, Object object);
	
	/**
	 * Shuts down the module's database; it does not take the object argument.
	 */
	public void shutdown(Module module);
}
