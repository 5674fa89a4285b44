/*
 * Routes test-data operations for test objects, test items and test steps to the database of the
 * module that owns them. Each operation creates a new TDBDatabaseAccessor for that module,
 * connects, and delegates only when the connection yields a TestDatabase. The accessor is always
 * disconnected in a finally block. No connection is kept between calls; the only field is the
 * event service obtained at construction. open and close do nothing, and shutdown calls the
 * accessor's shutdown without connecting first.
 */
package com.obbebex.tessy.tdb.service;

import com.obbebex.event.api.EventService;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseService;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.api.TDBDatabaseAccessor;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.List;

/**
 * The implementation of {@link ITestDatabaseService} service.
 * 
 */
public class TestDatabaseService implements ITestDatabaseService
{
	/**
	 * Used only by copyTestData to announce copied data. It is looked up once, in the constructor,
	 * through Services.require.
	 */
	private final EventService fEventService;
	
	public TestDatabaseService()
	{
		super();
		fEventService = Services.require(EventService.class);
	}

	/**
	 * Nothing is held open across calls, because every operation below opens and closes its own
	 * accessor.
	 */
	@Override
	public synchronized void open(TestObject testObject)
	{
		//intentionally empty
	}
	
	@Override
	public synchronized void close(TestObject testObject)
	{
		//intentionally empty
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean exists(TestItem<?> testItem)
	{
		final TestObject testobject = testItem.getTestObject();
		final Module module = testobject.getModule();
		
		
		// Starts as null so the finally block can tell whether the accessor was ever created. If
		// the constructor throws, disconnect is skipped.
		TDBDatabaseAccessor databaseAccessor = null;
		try
		{
			databaseAccessor = new TDBDatabaseAccessor(module,  this);
			ITestDatabase database = databaseAccessor.connect();
			// Any other ITestDatabase implementation, or a null result, fails this check, so
			// exists returns false without querying anything.
			if(database instanceof TestDatabase)
			{
				return ((TestDatabase)database).exists(testItem);
			}

			return false;
			
		}
		finally
		{
			if(databaseAccessor != null)
			{
				databaseAccessor.disconnect();
			}
		}
	}
	
	@Override
	public void copyTestData(TestItem<?> source, TestItem<?> target)
	{
		// The target's module picks the database; the source item is passed through unchanged.
		final TestObject testobject = target.getTestObject();
		final Module module = testobject.getModule();

		
		
		TDBDatabaseAccessor databaseAccessor = null;
		try
		{
			databaseAccessor = new TDBDatabaseAccessor(module,  this);
			ITestDatabase database = databaseAccessor.connect();
			if(database instanceof TestDatabase)
			{
				((TestDatabase)database).copyTestItem(source, target);
				// The event fires only after copyTestItem returns normally. An exception skips it,
				// and a connection that is not a TestDatabase fires nothing.
				fEventService.fireEvent(target, TessyEvent.COPY_TESTDATA);
			}
		}
		finally
		{
			if(databaseAccessor != null)
			{
				databaseAccessor.disconnect();
			}
		}
	}
	
	
	@Override
	public void copyTestObject(TestObject source, TestObject target)
	{
		// The database is chosen from the target's module, as in copyTestData.
		final Module module = target.getModule();
		
		TDBDatabaseAccessor databaseAccessor = null;
		try
		{
			databaseAccessor = new TDBDatabaseAccessor(module,  this);
			ITestDatabase database = databaseAccessor.connect();
			if(database instanceof TestDatabase)
			{
				((TestDatabase)database).copyTestObject(source, target);
			}
		}
		finally
		{
			if(databaseAccessor != null)
			{
				databaseAccessor.disconnect();
			}
		}
	}
	
	@Override
	public void resetTestObject(TestObject testobject)
	{
		final Module module = testobject.getModule();

		
		
		TDBDatabaseAccessor databaseAccessor = null;
		try
		{
			databaseAccessor = new TDBDatabaseAccessor(module,  this);
			ITestDatabase database = databaseAccessor.connect();
			if(database instanceof TestDatabase)
			{
				((TestDatabase)database).resetTestObject(testobject);
			}
		}
		finally
		{
			if(databaseAccessor != null)
			{
				databaseAccessor.disconnect();
			}
		}
	}

	@Override
	public void setCallTraceNoCall(TestStep teststep, boolean aNoCall)
	{
		
		
		final TestObject testobject = teststep.getTestObject();
		final Module module = testobject.getModule();

		
		
		TDBDatabaseAccessor databaseAccessor = null;
		try
		{
			databaseAccessor = new TDBDatabaseAccessor(module,  this);
			ITestDatabase database = databaseAccessor.connect();
			// A true aNoCall stores the expected call trace "0:0", and false stores null.
			if(database instanceof TestDatabase)
			{
				((TestDatabase)database).setExpectedCalltrace(teststep, aNoCall?"0:0":null);
			}
		}
		finally
		{
			if(databaseAccessor != null)
			{
				databaseAccessor.disconnect();
			}
		}
	}
	
	
	@Override
	public void shutdown(Module module)
	{
		
		// The accessor is built with a null service and is never connected, so no disconnect
		// follows the shutdown call.
		TDBDatabaseAccessor databaseAccessor = new TDBDatabaseAccessor(module,  null);
		databaseAccessor.shutdown();
	}
	
	@Override
	public void removeTestData(TestItem<?> testItem)
	{
		final TestObject testobject = testItem.getTestObject();
		final Module module = testobject.getModule();
		
		TDBDatabaseAccessor databaseAccessor = null;
		try
		{
			databaseAccessor = new TDBDatabaseAccessor(module,  this);
			ITestDatabase database = databaseAccessor.connect();
			if(database instanceof TestDatabase)
			{
				((TestDatabase)database).removeTestData(testItem);
			}
		}
		finally
		{
			if(databaseAccessor != null)
			{
				databaseAccessor.disconnect();
			}
		}
	}
	
	@Override
	public void removeTestData(List<TestItem<?>> testItems)
	{
		// Returning early on an empty list avoids get(0) below, which would otherwise throw.
		if(testItems.isEmpty())
		{
			return;
		}
		
		// The first item's module picks the database for the whole list. Every item is then
		// handled in that single connection.
		final TestObject testobject = testItems.get(0).getTestObject();
		final Module module = testobject.getModule();
		
		TDBDatabaseAccessor databaseAccessor = null;
		try
		{
			databaseAccessor = new TDBDatabaseAccessor(module,  this);
			ITestDatabase database = databaseAccessor.connect();
			if(database instanceof TestDatabase)
			{
				((TestDatabase)database).removeTestData(testItems);
			}
		}
		finally
		{
			if(databaseAccessor != null)
			{
				databaseAccessor.disconnect();
			}
		}
	}
	
	@Override
	public void removeCTETestData(TestObject testobject)
	{
		final Module module = testobject.getModule();
		
		
		TDBDatabaseAccessor databaseAccessor = null;
		try
		{
			databaseAccessor = new TDBDatabaseAccessor(module,  this);
			ITestDatabase database = databaseAccessor.connect();
			if(database instanceof TestDatabase)
			{
				((TestDatabase)database).removeCTETestData(testobject);
			}
		}
		finally
		{
			if(databaseAccessor != null)
			{
				databaseAccessor.disconnect();
			}
		}
	}
}
