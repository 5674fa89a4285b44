/*
 * Caches one interface database per module, opened in normal mode, behind a synchronized
 * singleton. Commits and test-object creation or removal fire an interface event and close the
 * module's compare manager, so both caches reopen against the changed data.
 */
package com.obbebex.tessy.idb.api;

import com.obbebex.event.api.EventService;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl.OpenMode;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;

import java.util.HashMap;
import java.util.Map;

public class IDBDatabaseFactory {

	private static IDBDatabaseFactory instance = null;
	private final  Map<Module,IDBDatabaseImpl> moduleMap = new HashMap<Module,IDBDatabaseImpl>();

	private final EventService eventService = Services.require(EventService.class);
	
	private IDBDatabaseFactory() {
	}

	public static synchronized IDBDatabaseFactory getInstance() {
		if (instance == null) {
			instance = new IDBDatabaseFactory();
		}
		return instance;
	}

	public synchronized IDBDatabase openDatabase(Module module) throws Exception {
		IDBDatabaseImpl idb = moduleMap.get(module);
		
		if (idb == null) {

			idb = IDBDatabaseImpl.open(module, OpenMode.NORMAL,null);
			moduleMap.put(module, idb);
		}
		return idb;
	}
	/**
	 * Not synchronized and not cached: each call opens the report directly.
	 */
	public IDBFunction openReport(Module module,String reportFile) throws Exception {
		return IDBDatabaseImpl.openReport(module,reportFile);
	}
	

	public synchronized IDBFunction openTestObject(TestObject testobject) throws Exception {
		IDBDatabaseImpl idb = (IDBDatabaseImpl) openDatabase(testobject.getModule());
		return idb.loadTestobject(testobject.getName(), true);
	}
	


	/**
	 * Removing the entry makes the next openDatabase reopen; the event is fired only when
	 * something was open.
	 */
	public synchronized void closeDatabase(Module module) {
		IDBDatabaseImpl idb = moduleMap.get(module);
		if(idb != null) {
			idb.close();
			moduleMap.remove(module);
			idb=null;
			
			eventService.fireEvent(module,TessyEvent.INTERFACE);
		}

		
	}
	
	public synchronized void reloadDatabase(Module module) {
		IDBDatabaseImpl idb = moduleMap.get(module);
		if(idb != null) {
			idb.reload();
		}

	}

	/**
	 * Does nothing when the module's database is not open, so nothing is committed or fired.
	 */
	public synchronized void commitDatabase(Module module,String functionname) throws Exception {
		IDBDatabaseImpl idb = moduleMap.get(module);
		if(idb != null) {
			idb.commit(functionname);
			
			fireInterfaceChange(module);
		}		
	}
	/**
	 * A module with no state has no database yet, so one is created and the module marked
	 * ANALYZED; otherwise the cached one is used.
	 */
	public void createTestobject(Module module,String name) throws Exception {
		IDBDatabaseImpl idb;
		
		if(module.getModuleState().isEmpty()) {
			idb = IDBDatabaseImpl.create(module);
			module.setModuleState(new ModuleState[] {ModuleState.ANALYZED});
		} else {
			idb = (IDBDatabaseImpl) this.openDatabase(module);
		}
		if (idb != null) {
			idb.createTestobject(name);
			fireInterfaceChange(module);
		}
		
	}
	/**
	 * Closing after deletion drops the cached instance; the INTERFACE event then fires twice, once
	 * from closeDatabase and once here.
	 */
	public void removeTestobject(Module module,String name) throws Exception {
		IDBDatabaseImpl idb = (IDBDatabaseImpl) openDatabase(module);
		if (idb != null) {
			idb.deleteTestobject(name);
			closeDatabase(module);
			fireInterfaceChange(module);
	   }
	}
	private void fireInterfaceChange(Module module) {
		eventService.fireEvent(module,TessyEvent.INTERFACE);
		// Closing the compare manager makes the next compare call reopen from the updated
		// database.
		IDBCmpDatabaseFactory.getInstance().close(module);
	}

}
