package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor;
import com.obbebex.tessy.tdb.impl.TDBDatabaseImpl;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @brief The accessor is used to synchronize the disconnect/connect calls to the tessy database.
 */
public class TDBDatabaseAccessor implements ITestDatabaseAccessor
{
	/** The lock for the database calls. */
	private static final Lock fDatabaseLock = new ReentrantLock();
	/** The reference count. */
	private int fReferenceCount;
	/** The object registered together with the module. */
	private final Object fObject;
	/** The module */
	private final Module fModule;
	
	/**
	 * @brief C'tor
	 * @param[in] module The module that has access to the database.
	 */
	public TDBDatabaseAccessor(final Module module, final Object object)
	{
		// The reference count starts at 0, so disconnect before connect does nothing.
		this.fModule = module;
		this.fObject = object;
	}
	
	/**
	 * @brief Shuts down the database of the module.
	 */
	public void shutdown()
	{
		try
		{
			// The lock is static, so connect, disconnect and shutdown are serialized across every
			// accessor and module, not just this one.
			fDatabaseLock.lock();
			
			// Shutdown leaves fReferenceCount unchanged.
			TDBDatabaseImpl.getInstance().shutdown(fModule);
		}
		finally
		{
			fDatabaseLock.unlock();
		}
	}
	
	/*
	 * @see com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor#connect()
	 */
	@Override
	public ITestDatabase connect()
	{
		try
		{
			fDatabaseLock.lock();
		
			TDBDatabase db = TDBDatabaseImpl.getInstance();
			ITestDatabase test_database = null;
			
			if (db.isModuleRegistered(fModule, fObject))
			{
				// An already registered module only gains a reference; it is not registered a
				// second time.
				fReferenceCount++;
				test_database = db.getDatabase(fModule);
			}
			else
			{
				try
				{
					db.registerModule(fModule, fObject);
					test_database = db.getDatabase(fModule);
					// Set only after registration and lookup succeed; on failure the count keeps
					// its old value.
					fReferenceCount = 1;
				}
				catch (Throwable error)
				{
					// Every failure is rethrown unchecked with only the message of the cause; the
					// original exception is not attached.
					throw new RuntimeException(String.format("Failed to register database for module `%s`; %s", fModule.getName(), error.getMessage()));
				}
			}
			
			return test_database;
		}
		finally
		{
			fDatabaseLock.unlock();
		}
	}
	
	/*
	 * @see com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor#disconnect()
	 */
	@Override
	public void disconnect()
	{
		try
		{
			fDatabaseLock.lock();
			
			// Extra disconnects beyond the number of connects are ignored, so the count never goes
			// below zero.
			if (fReferenceCount == 0)
			{
				return;
			}
			
			fReferenceCount--;
			
			if (fReferenceCount == 0)
			{
				// The module is unregistered only when the last reference is released, for example
				// after two connects and two disconnects.
				TDBDatabaseImpl.getInstance().unregisterModule(fModule, fObject);
			}
		}
		finally
		{
			fDatabaseLock.unlock();
		}
	}
}
