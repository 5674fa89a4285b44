package com.obbebex.tessy.tdb.impl;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBDatabase;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IFStubUsage;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBStubCode;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeParser;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the stub code of one module or test item; entries are held both in a list (order) and in a
 * map keyed by function name, and both must be updated together.
 */
public class TDBStubCodeProviderImpl extends TDBProviderImpl implements
		TDBStubCodeProvider {

	private List<TDBStubCode> fStubfunctionList = new ArrayList<TDBStubCode>();
	private Map<String, TDBStubCode> fStubfunctionMap = new HashMap<String, TDBStubCode>();

	private List<IDBFunction> fIDBStubfunctions = new ArrayList<IDBFunction>();
	
	/**
	 * Stub codes marked for deletion; they stay in the list and map until save() deletes them from
	 * the database and then drops them.
	 */
	private Set<TDBStubCode> fRemovedStubCode = new HashSet<TDBStubCode>();

	// fields for internal use only
	Module fModule;

	TestObject fTestObject;

	TestItem<?> fTestItem;

	private boolean fModified;

	/**
	 * Creates a new codeprovider for the given module using the given
	 * code-representation.
	 * 
	 * @param module
	 *            - the module
	 * @param representaion
	 *            - the code representation
	 */
	TDBStubCodeProviderImpl(Module module, TDBProvider.Representation representaion) {
		super(module, representaion);
		fModule = module;
		// setup the entries
		if (representaion != null) {
			// A null representation leaves the provider empty, with no functions and no stub codes
			// loaded.
			setupStubfunctions();
		}
	}

	/**
	 * Creates a new codeprovider for a the given tessy-object (module or
	 * test-object) using the given code-representation.
	 * 
	 * @param testitem
	 *            - tessy-object (module, test-object)
	 * @param representaion
	 *            - the code representation
	 */
	TDBStubCodeProviderImpl(TestItem<?> testitem, TDBProvider.Representation representaion) {
		super( testitem, representaion);
		// initialize the module and test-object references
		if (testitem instanceof TestObject) {
			// A test object is its own test item here: fTestItem stays null, and
			// getTestItemObject() falls back to fTestObject.
			fTestObject = (TestObject) testitem;
			fModule = fTestObject.getModule();
		} else if (testitem != null) {
			// Any other non-null item is reached through its test object, so getTestObject() must
			// not return null for such items.
			fTestItem = testitem;
			fTestObject = fTestItem.getTestObject();
			fModule = fTestObject.getModule();
		}

		// setup the entries
		if (representaion != null) {
			setupStubfunctions();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obbebex.tessy.tdb.api.TDBStubCodeProvider#copy(com.obbebex.tessy
	 * .tdb.api.TDBStubCodeProvider)
	 */
	@Override
	public void copy(TDBStubCodeProvider provider) {
		if (provider instanceof TDBStubCodeProviderImpl) {
			TDBStubCodeProviderImpl _provider = (TDBStubCodeProviderImpl) provider;

			// the code representation has to be the same
			if (fRepresentation != _provider.fRepresentation) {
				throw new RuntimeException(
						String.format(
								"code representation %s does not match %s",
								fRepresentation.toString(),
								_provider.fRepresentation.toString()));
			}

			// the type of tessy-object (module or test-object) does not have to
			// match
			// TODO: not yet implemented
			throw new RuntimeException("not yet implemented");
		} else {
			throw new RuntimeException(String.format(
					"copy operation not support for %s", provider.getClass()
							.getName()));
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obbebex.tessy.tdb.api.TDBStubCodeProvider#convert()
	 */
	@Override
	public void convert() {
		// retrieve the stub-usercode from the tessy-object using the parser
		TDBUsercodeParser parser = TDBFactory
				.getUsercodeParser(fTestObject == null ? (TessyObject) fModule
						: (TessyObject) fTestObject);
		// Bodies are taken from the parser before setupStubfunctions() reloads the functions, so
		// the old stub code reaches the database only through the save() below.
		Map<String, String> map = parser.getStubFunctions();

		// transfer the stub-usercode parser to the database
		fIDBStubfunctions.clear();
		fStubfunctionList.clear();
		fStubfunctionMap.clear();
		fRemovedStubCode.clear();
		setupStubfunctions();
		for (Map.Entry<String, String> i : map.entrySet()) {
			// Names the parser returns that are not current stub functions give null and are
			// skipped; a null body is stored as an empty string, not as a deletion.
			TDBStubCode code = getStubCode(i.getKey());
			if (code != null) {
				String body = i.getValue();
				code.setBody(body == null ? "" : body);
			}
		}
		save();
	}

	TDBStubCode getStubCode(String function) {
		for (IDBFunction i : fIDBStubfunctions) {
			if (i.getName().equals(function)) {
				// Returns the existing entry for the name, or creates an empty one that save()
				// will store.
				return createStubCode(i);
			}
		}
		return null;
	}

	@Override
	public Object getObject() {
		return fObject;
	}

	@Override
	public Module getModule() {
		return fModule;
	}

	@Override
	public TestObject getTestObject() {
		return fTestObject;
	}

	@Override
	public TestItem<?> getTestItem() {
		return fTestItem;
	}

	@Override
	public boolean getModified() {
		return fModified;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obbebex.tessy.tdb.api.TDBStubCodeProvider#getFunctionList()
	 */
	@Override
	public List<IDBFunction> getFunctionList() {
		return Collections.unmodifiableList(fIDBStubfunctions);
	}

	@Override
	public List<TDBStubCode> getStubFunctionList() {
		return Collections.unmodifiableList(fStubfunctionList);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obbebex.tessy.tdb.api.TDBStubCodeProvider#remove(com.obbebex.tessy
	 * .tdb.api.TDBStubCode)
	 */
	@Override
	public void remove(TDBStubCode stub_code) {
		// Unknown stub codes are ignored. A null body alone would already make save() delete the
		// entry, and the set also keeps it out of the STUBFUNCTIONS state.
		if (fStubfunctionList.contains(stub_code)) {
			stub_code.setBody(null);
			fRemovedStubCode.add(stub_code);
			fModified = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.obbebex.tessy.tdb.api.TDBStubCodeProvider#createStubCode(com.obbebex
	 * .tessy.idb.api.IDBFunction)
	 */
	@Override
	public TDBStubCode createStubCode(IDBFunction function) {
		TDBStubCode result = null;
		if (function == null) {
			return result;
		}

		// At most one entry per function name; a repeated call returns the same instance, even if
		// it is marked as removed.
		if ((result = fStubfunctionMap.get(function.getName())) == null) {
			result = new TDBStubCodeImpl(function, "", false, false);
			fStubfunctionMap.put(function.getName(), result);
			fStubfunctionList.add(result);
			fModified = true;
			
			// Unmarks removed codes of the same function (by identity) so a new entry does not get
			// deleted on save.
			Iterator<TDBStubCode> i = fRemovedStubCode.iterator();
			while (i.hasNext()) {
				if (i.next().getFunction() == function) {
					i.remove();
				}
			}
			return result;
		} else {
			return result;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obbebex.tessy.tdb.api.TDBStubCodeProvider#save()
	 */
	@Override
	public void save() {
		TestDatabase database = (TestDatabase) connect();
		try {
			// add stub codes to the database
			boolean have_stubcode = false;
			for (TDBStubCode i : fStubfunctionMap.values()) {
				TDBStubCodeImpl stub_code = (TDBStubCodeImpl) i;
				IDBFunction idb_function = stub_code.getFunction();
				String body = stub_code.getBody();
				// An entry counts as stored only if it is not marked removed and has a non-null
				// body; only such entries set have_stubcode.
				if (fRemovedStubCode.contains(i) || body == null) {
					database.deleteStubCode(idb_function, fObject);
				} else {
					// Bodies are converted to the internal form before storing; addStubfunction()
					// reverses this with toExtern().
					database.setStubCode(idb_function, fObject, toIntern(body, TDBProvider.Section.STUBFUNCTION, idb_function.getId()));
					have_stubcode = true;
				}
			}
			
			// remove all pending stub-codes currently not defined in the database
			for (TDBStubCode i : fRemovedStubCode) {
				// Pruning happens only after the database pass, so deleted entries are left out of
				// the next save.
				fStubfunctionMap.remove(i.getFunction().getName());
				fStubfunctionList.remove(i);
			}
			fRemovedStubCode.clear();
						
			// update the testdatastate for test-objects and modules
			TestItem<?> testitem = getTestItemObject();
			// The STUBFUNCTIONS state goes on the test item or test object if there is one,
			// otherwise on the module; it is set when at least one body was stored and cleared
			// otherwise.
			if (testitem != null) {
				if (have_stubcode) {
					testitem
							.setTestDataState(new TestDataState[] { TestDataState.STUBFUNCTIONS });
				} else {
					testitem
							.removeTestDataState(new TestDataState[] {  TestDataState.STUBFUNCTIONS });
				}
			} else if (fModule != null) {
				if (have_stubcode) {
					fModule
							.setTestDataState(new TestDataState[] { TestDataState.STUBFUNCTIONS });
				} else {
					fModule
							.removeTestDataState(new TestDataState[] { TestDataState.STUBFUNCTIONS });
				}
			}

			database.commit();
			// The modified flag is reset only after a successful commit; disconnect() runs either
			// way.
			fModified = false;
		} finally {
			disconnect();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obbebex.tessy.tdb.api.TDBStubCodeProvider#reload()
	 */
	@Override
	public void reload() {
	}

	private TestItem<?> getTestItemObject() {
		if (fTestItem != null) {
			return fTestItem;
		} else if (fTestObject != null) {
			return (TestItem<?>) fTestObject;
		}
		return null;
	}

	public void shutdown() {

	}

	private void setupStubfunctions() {
		IDBDatabase idb_database = null;
		IDBFunction idb_function = null;
		try {
			// If the interface database cannot be opened, the failure is only traced and the
			// provider stays empty.
			idb_database = IDBDatabaseFactory.getInstance().openDatabase(fModule);
		} catch (Exception e) {
			FileUtilities.trace(String.format(
					"IDB: Failed to open interface database for module `%s`; %s\n",
							fModule.getName(),
							e.getMessage() == null ? e.toString() : e
									.getMessage()));
			return;
		}

		if (fTestObject != null) {
			try {
				// For test objects, stub functions come from the test object's called functions;
				// otherwise they come from the module's external functions.
				idb_function = IDBDatabaseFactory.getInstance().openTestObject(fTestObject);
				if (idb_function == null) {
					FileUtilities.trace(String.format(
							"IDB: Failed to load test object `%s`\n", fTestObject.getName()));
					return;
				}
			} catch (Exception e) {
				FileUtilities.trace(String.format(
						"IDB: Failed to load test object `%s`; %s\n",
						fTestObject.getName(),
						e.getMessage() == null ? e.toString() : e
								.getMessage()));
				return;
			}
		}

		// retrieve the set of currently defined stub functions from the
		// interface database
		if (idb_function != null) {
			// determine the list of stub functions defined for the test-object
			for (IDBFunction j : idb_function.getAllCalledFunctions()) {
				if (idb_function.getStubUsage(j).isNormalStub()) {
					fIDBStubfunctions.add(j);
				}
			}
		} else {
			// determine the list of stub functions defined for the module
			for (IDBFunction i : idb_database.getExternalFunctions()) {
				if (IFStubUsage.NORMAL_MOD == i.getModuleStubUsage()) {
					fIDBStubfunctions.add(i);
				}
			}
		}

		// setup the initial set of stub functions
		if (!fIDBStubfunctions.isEmpty()) {
			TestDatabase database = (TestDatabase) connect();
			try {
				for (IDBFunction i : fIDBStubfunctions) {
					addStubfunction(database, fModule, i);
				}
			} finally {
				disconnect();
			}
		}
	}

	private void addStubfunction(TestDatabase database, Module module,
			IDBFunction function) {
		boolean inherited = false;
		boolean overwritten = false;

		// retrieve stub function code from the database (module section)
		String body = null;
		// The module section is read first; for test objects, a body found there marks the entry
		// as inherited.
		if (database.exists(function, module)) {
			body = database.getStubCode(function, module);
		}

		if (fObject instanceof Module) {
			// the module's stub functions do not inherit from test-objects
		} else if (fObject instanceof TestObject) {
			// for test-objects, check for "inherited" stub function code
			inherited = body != null;
			// A test-object section replaces the module body and marks the entry as overwritten;
			// inherited stays true if the module also had a body.
			if (database.exists(function, fObject)) {
				body = database.getStubCode(function, fObject);
				overwritten = true;
			}
		} else {
			// the stub code section for this stub function does not
			// exist
			if (!database.exists(function, fObject)) {
				// For other item types, only a section of their own is used; module code is never
				// used as a fallback.
				return;
			} else {
				body = database.getStubCode(function, fObject);
			}
		}

		// create a new TDBStubCode
		if (body != null) {
			body = toExtern(body, TDBProvider.Section.STUBFUNCTION, function.getId());
			TDBStubCode stub_code = new TDBStubCodeImpl(function, body,
					inherited, overwritten);
			fStubfunctionList.add(stub_code);
			fStubfunctionMap.put(function.getName(), stub_code);
		}
	}

}
