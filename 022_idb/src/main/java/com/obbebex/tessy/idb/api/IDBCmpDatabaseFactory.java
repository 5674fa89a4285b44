/*
 * Keeps one compare-database manager per module behind a synchronized singleton, so all callers
 * share the compare databases already open for a module. openCompareDatabase discards any cached
 * state and reopens the module's compare database in analyze mode. It first syncs function compare
 * states with the test-object states and deletes unreferenced database folders and map files, then
 * assigns the module's plain interface database in reuse mode. The other entry points go through
 * getManager, which lazily opens a normal-mode compare database; its manager opens and caches
 * further compare databases per compare id or per other module. A closed manager removes itself
 * from the map, so the next call reopens from scratch.
 */
package com.obbebex.tessy.idb.api;

import com.obbebex.event.api.EventService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.compare.IDBAssignMode;
import com.obbebex.tessy.idb.api.compare.IDBCmpDatabase;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IDBCmpState;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl;
import com.obbebex.tessy.idb.impl.IDBDatabaseImpl.OpenMode;
import com.obbebex.tessy.idb.impl.IDBFunctionImpl;
import com.obbebex.tessy.idb.impl.compare.IDBCmpDatabaseImpl;
import com.obbebex.tessy.idb.impl.compare.IDBCmpFunctionImpl;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class IDBCmpDatabaseFactory {

	/**
	 * Created lazily in getInstance under the class lock, so only one factory exists.
	 */
	private static IDBCmpDatabaseFactory instance = null;

	/**
	 * Entries are removed by CmpIDBManager.close using the module of its main compare database, so
	 * that module must equal the key used here for the entry to go away.
	 */
	private final  Map<Module,CmpIDBManager> fModuleMap = new HashMap<Module,CmpIDBManager>();
	private final EventService fEventService = Services.require(EventService.class);

	private IDBCmpDatabaseFactory() {
	}

	public static synchronized IDBCmpDatabaseFactory getInstance() {
		if (instance == null) {
			instance = new IDBCmpDatabaseFactory();
		}
		return instance;
	}
	//Open Database with Reuse support
	public synchronized IDBCmpDatabase openCompareDatabase(Module module) throws Exception {
		// Closing any cached manager and the plain database cached by IDBDatabaseFactory leaves no
		// earlier instance open alongside the fresh ones opened below.
		CmpIDBManager manager = fModuleMap.remove(module);
		if (manager != null) {
			manager.close();
		}
		IDBDatabaseFactory.getInstance().closeDatabase(module);

		// In ANALYZE mode, CmpIDBManager.reuse does not commit on its own; commitDatabase must be
		// called to write the result, close the plain database and fire the module event.
		IDBCmpDatabaseImpl cmpidb = IDBCmpDatabaseImpl.openComparison(module, OpenMode.ANALYZE,null);

		IDBDatabaseImpl idb = IDBDatabaseImpl.open(module, OpenMode.NORMAL,null);

		cmpidb.setAssignMode(IDBAssignMode.REUSE);
		// fixCmpStates must run before assign because it resets compare states and prunes the
		// removed list of idb; it returns null when no database folder was unreferenced.
		cmpidb.setObsoleteUUIDS(fixCmpStates(idb,module));
		cmpidb.assign(idb);

		fModuleMap.put(module, new CmpIDBManager(cmpidb));

		return cmpidb;
	}
	//sync CmpState from assigned with testobject states, clear removed functions and unused references
	private List<UUID> fixCmpStates(IDBDatabaseImpl idb,Module module) {

		// A known function without a test object of its name becomes CURRENT. NEW is kept only
		// while the test object is still ADDED, and OUT_OF_SYNC only while it is
		// INTERFACE_CHANGED; other states stay. For example, a NEW function whose test object has
		// lost ADDED becomes CURRENT.
		Set<UUID> usedIDBs = new HashSet<UUID>();
		ListIterator<IDBFunction> i;
		//known functions
		for(IDBFunction f:idb.getKnownFunctions()) {

			IDBFunctionImpl function = (IDBFunctionImpl) f;

			TestObject testobject = module.getTestObject(f.getName());
			if (testobject == null) {
				function.setCmpState(IDBCmpState.CURRENT);
			} else {
				IDBCmpState cmpState = function.getCmpState();
				Set<TestObjectState> toState = testobject.getTestObjectState();

				if (cmpState == IDBCmpState.NEW) {
					if(!toState.contains(TestObjectState.ADDED)) {
						function.setCmpState(IDBCmpState.CURRENT);
					}
				} else if (cmpState == IDBCmpState.OUT_OF_SYNC) {
					if (!toState.contains(TestObjectState.INTERFACE_CHANGED)) {
						function.setCmpState(IDBCmpState.CURRENT);
					}
				}
				

				
			}
			
			// The compare id counts as used whatever the state outcome above, so the referenced
			// database folder survives cleanup.
			UUID uuid = function.getCmpId();
			if (uuid!= null) {
				usedIDBs.add(uuid);
			}
			
		}
		
		//Removed function list
		i = idb.getRemovedFunctions().listIterator();
		// Removing through the iterator avoids a ConcurrentModificationException; a removed
		// function whose test object is gone is dropped, and its compare id is not counted as
		// used.
		while (i.hasNext()) {
			IDBFunction f = i.next();
		
			if (module.getTestObject(f.getName()) == null) {
				i.remove();
			} else {		
				UUID uuid = f.getCmpId();
				if (uuid!= null) {
					usedIDBs.add(uuid);
				}

			}
			
		}
		
		return clearUnusedIDBs(module,usedIDBs);

	}	
	
	// Deletes database folders and map files whose id is not referenced any more
	private List<UUID> clearUnusedIDBs(Module module,Set<UUID> usedIDBs) {
		// Stays null unless an unreferenced directory is found, so callers get null rather than an
		// empty list in the common case.
		List<UUID> obsoleteUUIDs = null;
		
		String dbFolderName = module.getDatabaseFolder().toString();
		// Database folders are named by the compare UUID, with a matching <uuid>.idmap file here
		// and a namemap.<uuid> file in the module database folder.
		File idbFolder = new File(dbFolderName+"/.database/.idb");
		for (File file:idbFolder.listFiles()) {
			
			boolean remove = true;
			// A directory is kept only when its name equals the string form of a used id.
			if (file.isDirectory()) {

		
				//find in db list
				for (UUID uuid:usedIDBs) {
					if (file.getName().equals(uuid.toString())) {
						remove = false;
						break;
					}
				
				}
				if (remove) {
					String uuidString = file.getName();
					// A directory whose name is no UUID is still deleted below, but the parse
					// failure is swallowed, so it is not reported as obsolete.
					try {
						if (obsoleteUUIDs == null) {
							obsoleteUUIDs = new ArrayList<UUID>();
						}
						UUID uuid = UUID.fromString(uuidString);
						obsoleteUUIDs.add(uuid);
					} catch (Throwable e) {}

					// A failed deletion is only traced, so one locked folder does not stop the
					// scan of the rest.
					try {

						FileUtilities.delete(file);
						File map =  new File(dbFolderName,"namemap."+uuidString);
						FileUtilities.delete(map);
						map =  new File(idbFolder.getAbsolutePath(),uuidString+".idmap");
						FileUtilities.delete(map);
	
					} catch (Exception e) {
						FileUtilities.trace("IDB#Information#Unable to delete obsolete interface database files with id %s from folder %s\n", uuidString,idbFolder.getAbsolutePath());
					}
				}
			} else {

				// Only files named namemap.<uuid> or <uuid>.idmap are considered, e.g.
				// namemap.<uuid> splits on dots to its second part; a name that does not parse as
				// a UUID is skipped and kept.
				UUID fileuuid = null;
				String filename = file.getName();
				try {
					if (filename.startsWith("namemap.")) {
						filename = filename.split("\\.")[1];
						fileuuid = UUID.fromString(filename);
					} else if (filename.endsWith(".idmap")) {
						filename = filename.split("\\.")[0];
						fileuuid = UUID.fromString(filename);
					}

				} catch (IllegalArgumentException e) {continue;}

				if (fileuuid != null) {
		

					for (UUID uuid:usedIDBs) {
						if (uuid.equals(fileuuid)) {
							remove = false;
							break;
						}
						
					}
					
					if (remove) {
						// The boolean result of File.delete is ignored, so a file that cannot be
						// deleted stays silently.
						file.delete();
					}
				}
				
			}
		}
		return obsoleteUUIDs;
	}


	/**
	 * Goes through getManager, so if openCompareDatabase was not called first, a normal-mode
	 * compare database is opened for the module.
	 */
	public synchronized IDBCmpFunction openTestObjectDatabase(TestObject testobject) throws Exception {
		CmpIDBManager manager = getManager(testobject.getModule());
		return manager.loadFunction(testobject);
	}


	/** The compare function of a test object whose interface is to be reused, in the module's open compare database. */
	public synchronized IDBCmpFunction openReuseDatabase(Module module, TestObject testobject) throws Exception {
		return getManager(module).loadFunction(testobject);
	}

	/**
	 * The manager of the new test object's module is used, even when the old test object lives in
	 * another module.
	 */
	public synchronized IDBCmpFunction assignTestobject(TestObject oldTestObject,TestObject newTestObject) throws Exception {
		CmpIDBManager manager = getManager(newTestObject.getModule());
		return manager.assignTestobject(oldTestObject,newTestObject);
	}
	

	public synchronized void reuse(TestObject newTestobject,TestObject oldTestobject,IDBCmpFunction cmpFunction,Set<Integer> defineIds) throws Exception {
		// Unlike most entry points, no manager is opened here; reuse needs an earlier open, and
		// the cast requires the implementation class.
		CmpIDBManager manager = fModuleMap.get(newTestobject.getModule());
		if(manager != null) {
			manager.reuse(newTestobject,oldTestobject,(IDBCmpFunctionImpl)cmpFunction,defineIds);
		} else {
			throw new IllegalArgumentException(String.format("Assignment of %s on closed interface database", newTestobject.getName()));
		}

	}
	
	public synchronized IDBCmpDatabase openModuleDatabase(Module module) throws Exception {
		CmpIDBManager manager = getManager(module);
		return manager.fCmpDatabase;
	}

	public synchronized IDBCmpDatabase assignModule(Module oldModule,Module newModule) throws Exception {
		CmpIDBManager manager = getManager(newModule);
		return manager.assignModule(oldModule,newModule);
	}
	
	public synchronized IDBCmpDatabaseImpl getCmpIDB(Module module,UUID cmpId) throws Exception {
		CmpIDBManager manager = fModuleMap.get(module);
		if(manager != null) {
			// Passing the module as both old and new makes this a same-module lookup by compare
			// id, which opens and assigns a database if none is cached.
			return manager.getCmpIDB(module, module, cmpId);
		}
		return null;

	}

	
	/**
	 * Only test objects and modules select a module; any other object is ignored. manager.close
	 * also removes the map entry.
	 */
	public synchronized void close(TessyObject<?> tessyobject) {
		Module module = null;
		if (tessyobject instanceof TestObject) {
			module = ((TestObject)tessyobject).getModule();
		}
		if (tessyobject instanceof Module) {
			module = (Module)tessyobject;
		}
		if (module != null) {
			CmpIDBManager manager = fModuleMap.get(module);
			if (manager != null) {
				manager.close();
			} 
		}

	}
	
	/**
	 * Does nothing without an open manager, since no database is opened lazily here.
	 */
	public synchronized void commitDatabase(Module module) throws Exception {
		CmpIDBManager manager = fModuleMap.get(module);
		if (manager != null) {
			manager.commit();
		}
	}
	

	
	private CmpIDBManager getManager(Module module) throws Exception {
		
		CmpIDBManager manager = fModuleMap.get(module);
		if (manager == null) {
			// A freshly opened compare database may already be assigned; the manager constructor
			// then registers it under its assigned UUID.
			IDBCmpDatabaseImpl idb = IDBCmpDatabaseImpl.openComparison(module, OpenMode.NORMAL,null);
			manager = new CmpIDBManager(idb);
			fModuleMap.put(module, manager);
		}
		return manager;
	}
	/**
	 * Holds the module's main compare database plus further compare databases keyed by the compare
	 * id of the database they are assigned to, or by the other module they are assigned to.
	 */
	private class CmpIDBManager {
		
		/**
		 * Same-module compare databases keyed by compare id; the main database joins when
		 * assigned, so getCmpIDB finds it instead of opening another.
		 */
		Map<UUID,IDBCmpDatabaseImpl> fIDBMap = new HashMap<UUID, IDBCmpDatabaseImpl>();
		/**
		 * Compare databases assigned to another module, keyed by that old module.
		 */
		Map<Module,IDBCmpDatabaseImpl> fOtherModuleMap = new HashMap<Module, IDBCmpDatabaseImpl>();
		IDBCmpDatabaseImpl fCmpDatabase;
		
		private CmpIDBManager(IDBCmpDatabaseImpl cmpDatabase) {
			fCmpDatabase = cmpDatabase; 
			if (fCmpDatabase.isAssigned()) {
				fIDBMap.put(fCmpDatabase.getAssigned().getUUID(),cmpDatabase);
			}
		}
		
		private IDBCmpFunction loadFunction(TestObject testobject) throws Exception {
			// Loads only from the main compare database, not from the cached ones in the maps.
			return (IDBCmpFunction) fCmpDatabase.loadTestobject(testobject.getName(), false);
		}
		
		private IDBCmpFunction assignTestobject(TestObject oldTestObject,TestObject newTestObject) throws Exception {
			
			UUID cmpId = null;
			// The compare id is looked up only within one module; across modules it stays null,
			// and the other module's database is kept under that old module.
			if (oldTestObject.getModule() == newTestObject.getModule()) {
				IDBFunction assigned = null;
				// A removed test object is looked up among removed functions, others among known
				// functions; either miss raises an exception.
				if (oldTestObject.getTestObjectState().contains(TestObjectState.REMOVED)) {
					assigned = fCmpDatabase.getRemovedFunctions().findName(oldTestObject.getName());
				} else {
					assigned = fCmpDatabase.getKnownFunctions().findName(oldTestObject.getName());
				}

				if (assigned == null) {
					throw new Exception(String.format("IDA: Function %s not found in Database\n",oldTestObject.getName()));
				}

				cmpId = assigned.getCmpId();
				// With no compare id, the main database's own UUID is used, which makes getCmpIDB
				// assign the plain database in SAME_MODULE mode.
				if (cmpId == null) {
					cmpId = fCmpDatabase.getUUID();
				}

			} 
			
			IDBCmpDatabaseImpl cmpIDB = getCmpIDB(oldTestObject.getModule(),newTestObject.getModule(),cmpId);
			IDBDatabaseImpl assignedIDB = (IDBDatabaseImpl) cmpIDB.getAssigned();
			// The compare side is loaded by the new name and the assigned side by the old name
			// before linking them.
			IDBCmpFunctionImpl cmpFunction = (IDBCmpFunctionImpl) cmpIDB.loadTestobject(newTestObject.getName(), false);
			IDBFunctionImpl assFunction = (IDBFunctionImpl) assignedIDB.loadTestobject(oldTestObject.getName(),false);
			cmpFunction.assignTestObject(assFunction);
			return cmpFunction;

		}
		
		private IDBCmpDatabaseImpl assignModule(Module oldModule,Module newModule) throws Exception {

			UUID uuid = null;
			if (oldModule == newModule) {
				// More than one reuse id is ambiguous, so null is returned; with exactly one it is
				// used, and an empty set makes next() throw NoSuchElementException.
				if (fCmpDatabase.getReuseUUIDs().size() > 1) {
					return null;
				} else {
					uuid = fCmpDatabase.getReuseUUIDs().iterator().next();
				}
			}
			
			IDBCmpDatabaseImpl idb = getCmpIDB(oldModule, newModule, uuid);
			// All test objects of the assigned database are loaded before assignFunctions matches
			// them.
			idb.getAssigned().loadAllTestObjects(false);
			idb.assignFunctions();
			
			return idb;
			
		}
		
		private IDBCmpDatabaseImpl getCmpIDB(Module oldModule,Module newModule,UUID cmpId) throws Exception {
			
			// Same module looks up by compare id, other modules by the old module; e.g. assigning
			// from module B into A checks fOtherModuleMap under B.
			IDBCmpDatabaseImpl cmpIDB = (newModule == oldModule) ? fIDBMap.get(cmpId) : fOtherModuleMap.get(oldModule);
			
			if (cmpIDB == null) {
				// An unassigned main database is reused as the target; once assigned, a separate
				// compare database of the new module is opened.
				if (fCmpDatabase.isAssigned() == false) {
					cmpIDB = fCmpDatabase;
				} else {
					cmpIDB = IDBCmpDatabaseImpl.openComparison(newModule,OpenMode.NORMAL,null);
				}
				IDBDatabaseImpl assignedIDB = null;
				if (newModule == oldModule) {
					// An id equal to the compare database's own UUID means the module's current
					// interface, opened normally; any other id opens that stored database in REUSE
					// mode.
					if (cmpId.equals(cmpIDB.getUUID()) ){
						assignedIDB = IDBDatabaseImpl.open(newModule, OpenMode.NORMAL,null);
						cmpIDB.setAssignMode(IDBAssignMode.SAME_MODULE);
					} else {
						assignedIDB = IDBDatabaseImpl.open(newModule, OpenMode.REUSE, cmpId);
						cmpIDB.setAssignMode(IDBAssignMode.REUSE);						
					}
				} else {
					// The other module's plain database comes from the IDBDatabaseFactory cache,
					// so it is shared with that factory's callers.
					assignedIDB = (IDBDatabaseImpl) IDBDatabaseFactory.getInstance().openDatabase(oldModule);
					cmpIDB.setAssignMode(IDBAssignMode.OTHER_MODULE);
				}
				cmpIDB.assign(assignedIDB);
				if (newModule == oldModule) {
					fIDBMap.put(cmpId, cmpIDB);
				} else {
					fOtherModuleMap.put(oldModule, cmpIDB);
				}
			}
			
			return cmpIDB;

		}
		
		// Transfer Module Stub Usage to new Module
		private void assignModuleStubUsage(IDBFunctionList functions,IDBFunctionList moduleFunctions) {
			
			// Copies each assigned function's module stub usage, unless NONE_MOD, onto the
			// function with the same id in the target list.
			for(IDBFunction called:functions) {
				
				IDBCmpFunctionImpl function = (IDBCmpFunctionImpl)called;
				
				if (function.isAssigned()) {
					IFStubUsage usage = called.getModuleStubUsage();
					if (usage != IFStubUsage.NONE_MOD) {
						moduleFunctions.findId(called.getId()).setModuleStubUsage(usage);
					}
				}
			}
		}
		
		private void reuse(TestObject newTestobject,TestObject oldTestobject,IDBCmpFunctionImpl cmpFunction,Set<Integer> defineIds) throws Exception {
			
			// Unassigned compare functions are ignored, so no state changes or events happen for
			// them.
			if (cmpFunction.isAssigned() ) {	
				
				cmpFunction.reuse(newTestobject,oldTestobject, defineIds);
				
				// The INTERFACE state of the new test object follows whether the compare
				// function's interface is complete after reuse.
				if (cmpFunction.isInterfaceComplete()) {
					newTestobject.setTestObjectState(new TestObjectState[]{TestObjectState.INTERFACE});
				} else {
					newTestobject.removeTestObjectState(new TestObjectState[]{TestObjectState.INTERFACE});
				}
				
				// When the function came from another cached compare database, the main database's
				// function with the same id, known first, then external, is set CURRENT and
				// receives the stub usage.
				if (cmpFunction.getIDBDatabase() != this.fCmpDatabase) {

					IDBCmpFunctionImpl f = (IDBCmpFunctionImpl) fCmpDatabase.getKnownFunctions().findId(cmpFunction.getId());
					if (f == null) {
						f = (IDBCmpFunctionImpl)fCmpDatabase.getExternalFunctions().findId(cmpFunction.getId());
					}
					f.setCmpState(IDBCmpState.CURRENT); 
					assignModuleStubUsage(cmpFunction.getKnownFunctions(),fCmpDatabase.getKnownFunctions()); 
					assignModuleStubUsage(cmpFunction.getExternalFunctions(),fCmpDatabase.getExternalFunctions()); 
				}
				// Outside ANALYZE mode each reuse is committed at once, and closing the cached
				// plain database makes later opens read the committed state.
				if (fCmpDatabase.getOpenMode() != OpenMode.ANALYZE) {
					fCmpDatabase.commitModule(null);
					Module module = newTestobject.getModule();
					IDBDatabaseFactory.getInstance().closeDatabase(module);
					fEventService.fireEvent(module,TessyEvent.INTERFACE);
					fEventService.fireEvent(newTestobject,TessyEvent.INTERFACE);
				}
			}
			
		}
		
		private void commit() throws Exception {
			fCmpDatabase.commitModule(null);
			// In ANALYZE mode the plain database and event handling were deferred by reuse, so
			// they happen here.
			if (fCmpDatabase.getOpenMode() == OpenMode.ANALYZE) {
				Module module = fCmpDatabase.getModule();
				IDBDatabaseFactory.getInstance().closeDatabase(module);
				fEventService.fireEvent(module,TessyEvent.INTERFACE);	
			}
		}
		
		/**
		 * Closes the main and all cached compare databases and removes this manager from the
		 * factory map, so the next access opens anew.
		 */
		private void close() {

			fCmpDatabase.close();
			for(IDBCmpDatabaseImpl db:fIDBMap.values()) {
				db.close();
			}
			fIDBMap.clear();
			for(IDBCmpDatabaseImpl db:fOtherModuleMap.values()) {
				db.close();
			}
			fOtherModuleMap.clear();
			fModuleMap.remove(fCmpDatabase.getModule());

		}
	}

}
