package com.obbebex.tessy.services.module;

import com.obbebex.event.api.EventService;
import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBCmpDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.compare.IDBCmpDatabase;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IDBCmpResult;
import com.obbebex.tessy.idb.api.compare.IDBCmpState;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.defines.IFDefineList;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.TestCase;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.persistence.api.ITestDatabase;
import com.obbebex.tessy.model.persistence.api.ITestDatabaseAccessor;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.services.testdata.TestStepGenerator;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Compare interface of loaded module with the one in test database and reuse listing, test reuses
 * step, notify TESSY GUI about result of interface comparison.
 * 
 */
public class ModuleComparer {
	private Module fModule;
	private IDBCmpDatabase fIDB;

	/**
	 * Read once at class load; when true, the duration of each automatic reuse is traced in
	 * milliseconds.
	 */
	public final static boolean traceCompare = Boolean.parseBoolean(System.getProperty("com.obbebex.tessy.trace_compare", "false"));

	/**
	 * Default constructor.
	 * 
	 * @param module
	 *            Module to compare
	 * 
	 */
	public ModuleComparer(Module module) {
		fModule = module;
		fIDB = null;
	}

	public IDBCmpDatabase getCmpDatabase() {
		return fIDB;
	}

	private boolean compareDefines(TestObject testobject, IDBCmpFunction function) {
		boolean result = true;

		// A null set means the test object uses no pre-defines, so the check passes.
		Set<Integer> predefs = TDBFactory.getDefineIds(testobject);

		// test-object uses pre-defines?
		// if yes then check if pre-defines used by test-object are valid in
		// test-cases
		if (predefs != null) {
			// find used pre-define ids
			IFDefineList olddl = fIDB.getAssigned().getDefines();
			IFDefineList newdl = fIDB.getDefines();

			for (int id : predefs) {
				IFDefine ifdefold = olddl.findById(id);

				// A pre-define id missing from the old define list also counts as a mismatch.
				if (ifdefold != null) {
					IFDefine ifdefnew = newdl.findByName(ifdefold.getName());
					if (ifdefnew == null) {
						result = false;
						break;
					}
				} else {
					result = false;
					break;
				}
			}
		}

		// Any mismatch marks the function OUT_OF_SYNC so automatic reuse is skipped for it.
		if (!result) {
			function.setCmpState(IDBCmpState.OUT_OF_SYNC);
		}

		return result;
	}

	private void saveModuleStubs(boolean different) {
		// delete all uuids in module container that are no longer used
		List<UUID> obsoleteuuids = fIDB.getObsoleteUUIDS();

		ITestDatabaseAccessor tdbprovider = null;
		ITestDatabase tdb = null;

		try {
			// The accessor is connected lazily, only when there are obsolete UUIDs to delete or a
			// new UUID to create.
			if (obsoleteuuids != null) {
				tdbprovider = TDBFactory.createDeclarationDefinitionsProvider(fModule, null);
				tdb = tdbprovider.connect();

				for (UUID uuid : obsoleteuuids) {
					tdb.deleteUUID(uuid);
				}
			}

			if (different) {
				// create the uuid of the assigned database if interface changed
				if (tdb == null) {
					tdbprovider = TDBFactory.createDeclarationDefinitionsProvider(fModule, null);
					tdb = tdbprovider.connect();
				}

				try {
					tdb.createUUID(fIDB.getAssigned().getUUID());
				} finally {
					// This inner disconnect runs before the outer finally disconnects the same
					// accessor again.
					tdbprovider.disconnect();
				}
			}
		} finally {
			if (tdbprovider != null) {
				tdbprovider.disconnect();
			}
		}

	}

	/**
	 * Compare interface of loaded module with interface in TESSY data-base and
	 * create all information for reuse mechanism.
	 * 
	 * @return true if the interface is unchanged, false otherwise.
	 * @throws Exception
	 */
	public boolean compare() throws Exception {

		IDBCmpDatabaseFactory factory = IDBCmpDatabaseFactory.getInstance();
		fIDB = factory.openCompareDatabase(fModule);

		boolean different = false;
		List<IDBCmpFunction> fcts;
		TestObject testobject;
		Set<IDBCmpResult> result = fIDB.compare();

		// An option change alone counts as changed for the module state, but only DIFFERENT
		// triggers stub saving and automatic reuse below.
		different = result.contains(IDBCmpResult.DIFFERENT) || result.contains(IDBCmpResult.OPTION_CHANGE);

		if (result.contains(IDBCmpResult.DIFFERENT)) {
			// -------------------------------------------------------------
			// A) Save declaration & stubs in Test Database
			// -------------------------------------------------------------
			saveModuleStubs(different);
			// -------------------------------------------------------------
			// A) finished
			// -------------------------------------------------------------

			// 
			// Apply automatic reuse over test-cases, stubs and possible
			// test-steps (if current test-object runs test-cases).
			// 
			fcts = fIDB.getReuseFunctions();

			if (!fcts.isEmpty()) {
				// -------------------------------------------------------------
				// Save in Test Data-Base
				// -------------------------------------------------------------
				for (IDBCmpFunction ifct : fcts) {
					testobject = fModule.getTestObject(ifct.getName());
					if (testobject != null) {
						// -------------------------------------------------------------
						// Automatic usage of test data's
						// -------------------------------------------------------------
						try {
							// Reuse needs an assigned old function; unless auto reuse is forced,
							// every pre-define the test object uses must still exist by name in
							// the new interface.
							if (ifct.isAssigned() && (IDBCmpDatabase.FORCE_AUTO_REUSE || compareDefines(testobject, ifct))) {
								long lStartTime = 0;
								if (traceCompare) {
									lStartTime = System.currentTimeMillis();
								}
								reuse(testobject, ifct);

								// Generator test steps are regenerated only for non-component
								// tests and only when ifct.TDBCPCalled() is true.
								if ((fModule.getTestType() != TestType.COMPONENT) && ifct.TDBCPCalled()) {
									createGeneratorTeststeps(testobject);
								}

								if (traceCompare) {
									long lEndTime = System.currentTimeMillis();
									long difference = lEndTime - lStartTime;
									FileUtilities.trace("reuse test object %s: %d\n", testobject.getName(), difference);
								}

								// Carries the NEW state of the assigned function over to the
								// compared one after reuse.
								if (ifct.getAssigned().getCmpState() == IDBCmpState.NEW) {
									ifct.setCmpState(IDBCmpState.NEW);
								}
							}
						} catch (Throwable err) {
							// if auto reuse fails then log error in console
							// and continue with the next function
							FileUtilities.trace("IDB#error#Error in automatic reuse of test object %s (%s)", ifct.getName(), err.getMessage());
						}
					}

				}
				// Committed once after all functions, including those whose reuse failed and was
				// only traced.
				factory.commitDatabase(fModule);
			} else {
				Services.require(EventService.class).fireEvent(fModule, TessyEvent.INTERFACE);
			}
		}

		// On a changed interface the compare database stays open and fIDB stays set, so
		// getCmpDatabase still returns it after this returns false.
		if (different) {
			fModule.setModuleState(ModuleState.INTERFACE_CHANGED);
			return false;
		} else {
			fModule.removeModuleState(ModuleState.INTERFACE_CHANGED);
		}

		// Cleared before closing so getCmpDatabase returns null once the database is closed.
		fIDB = null;
		factory.close(fModule);

		return true;
	}

	/*
	 * Stub code of called functions is moved from the old function ids to the
	 * new ones. The new ids are first mapped to temporary negative ids
	 * ((id + 255) * -1) to avoid collisions with ids not yet moved, and
	 * mapped back at the end.
	 */

	private void reuseStubs(TestObject testobject, IDBCmpFunction cmpFunction) {
		Map<Integer, Integer> fctseg = cmpFunction.getFunctionIdTable();
		IDBFunction oldTestObjectFunction = cmpFunction.getAssigned();

		// Without an assigned old function there is no stub code to carry over.
		if (oldTestObjectFunction == null) {
			return;
		}

		List<Integer> idList = new ArrayList<Integer>();

		ITestDatabaseAccessor tdbprovider = TDBFactory.createDeclarationDefinitionsProvider(testobject, null);
		try {

			ITestDatabase tdb = tdbprovider.connect();
			// remap module stub code to the new function ids
			if (!fctseg.isEmpty()) {
				tdb.updateModuleStubCode(oldTestObjectFunction.getIDBDatabase().getUUID(), fctseg);
			}

			for (IDBFunction ifunction : oldTestObjectFunction.getAllCalledFunctions()) {
				if (oldTestObjectFunction.getStubUsage(ifunction).isNormalStub()) {
					Integer IID = ifunction.getId();

					// is this function updated?
					Integer NID = fctseg.get(IID);
					if (NID != null) {
						// The temporary id is negative and below -254 for any non-negative NID,
						// e.g. NID 3 becomes -258, so it cannot collide with an old id still
						// waiting to be moved.
						int val = (NID + 255) * -1;
						tdb.updateStubCode(testobject, IID, val);
						idList.add(val);
					} else {
						// Stub code of a normally stubbed function that has no new id is dropped
						// rather than kept under a stale id.
						tdb.removeStubCode(testobject, IID);
					}
				}
			}
			// at end map back
			for (Integer id : idList) {
				// Inverse of the temporary mapping: -258 becomes 258 - 255 = 3, restoring the new
				// id only after every old id has been moved.
				tdb.updateStubCode(testobject, id, (id * -1) - 255);
			}

		} finally {
			tdbprovider.disconnect();
		}
	}

	public void reuse(TestObject testobject, IDBCmpFunction cmpFunction) throws Exception {
		// Component tests reuse their scenario project before the interface data and stubs are
		// reused.
		if (fModule.getTestType() == TestType.COMPONENT) {
			ScenarioFactory.getInstance(testobject).reuseScenarioProject(testobject, cmpFunction);
		}

		IDBFunction assigned = cmpFunction.getAssigned();
		TestObject old = assigned == null ? null : assigned.getIDBDatabase().getModule().getTestObject(assigned.getName());
		IDBCmpDatabaseFactory.getInstance().reuse(testobject, old, cmpFunction, TDBFactory.getDefineIds(testobject));

		reuseStubs(testobject, cmpFunction);

	}

	private void createGeneratorTeststeps(TestObject testobject) {
		TDBTestobject tstObject = null;

		for (TestItem<?> item : testobject.getTestCaseList()) {
			if (item instanceof TestCase) {
				if (item.getTestItemType().contains(TestItemType.MASTER)) {
					TestCase testcase = (TestCase) item;

					// Created only on the first master test case, so no test object is loaded or
					// saved when none exist.
					if (tstObject == null) {
						// create this test object only if needed (means only in
						// case that master test-cases exist)
						tstObject = TDBFactory.createTestObject(testobject);
					}

					TestStepGenerator ts = new TestStepGenerator(testcase);
					TDBTestStep dTestStep = tstObject.getTestStep(testcase.getGeneratorTestStep());

					ts.calculateTestSteps(dTestStep);

					ts.generateTestSteps(new NullProgressMonitor());
				}
			}
		}
		// Saved once after all master test cases have been generated.
		if (tstObject != null) {
			tstObject.save(new NullProgressMonitor());
		}

	}
}
