/*
 * Caches and tracks the user-code editing providers (declarations/definitions, prolog/epilog, stub
 * code, call trace) for a module or test object, keyed first by provider interface and then by the
 * edited object. getProvider builds a provider on first request and caches it, while setModified
 * and removeModified record which providers, and which of their objects, have unsaved changes.
 * save(Class) saves each modified provider of one kind, resets states on the affected test objects
 * and then clears the marks. Every public entry point first folds implementation classes onto
 * their interface through mapClass, so the three maps need the four interface entries that setup
 * creates. Built for a test object, the constructor also loads the function lists that call-trace
 * providers read back.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestExecutionState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestItemType;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestObjectState;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBCalltraceProvider;
import com.obbebex.tessy.tdb.api.TDBDeclarationsDefinitionsProvider;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBStubCodeProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TDBUsercodeProviderImpl implements TDBUsercodeProvider {
	/**
	 * The module or test object this instance was built for; save(Class) picks its state-update
	 * path from the runtime type of this object.
	 */
	private final Object fObject;
	/**
	 * Per provider interface, the cached provider for each edited object; entries are added only
	 * by getProvider and removed only by invalidateCache.
	 */
	private final Map<Class<?>, Map<Object, TDBProvider>> fProviderMap;
	/**
	 * Providers with unsaved changes per interface, kept in step with fModifiedObjects by
	 * setModified and removeModified.
	 */
	private final Map<Class<?>, Set<TDBProvider>> fModifiedProviders;
	private final Map<Class<?>, Set<Object>> fModifiedObjects;
	
	/**
	 * These three stay null for a Module-built instance, so the package accessors at the end
	 * return null in that case.
	 */
	private final List<IDBFunction> fAvailableFunctions;
	private final List<TDBCalltraceEntry> fTraceableFunctions;
	private final Map<Integer, IDBFunction> fIdMap;

	public TDBUsercodeProviderImpl(Module module) {
		fObject = module;
		fProviderMap = new HashMap<Class<?>, Map<Object,TDBProvider>>();		
		fModifiedProviders = new HashMap<Class<?>, Set<TDBProvider>>();
		fModifiedObjects = new HashMap<Class<?>, Set<Object>>();
		
		fAvailableFunctions = null;
		fTraceableFunctions = null;
		fIdMap = null;

		// setup must run before any map lookup, because each getter calls get(clazz) on these maps
		// and would hit a null inner map otherwise.
		setup();
	}
	
	public TDBUsercodeProviderImpl(TestObject testobject) {
		fObject = testobject;
		fProviderMap = new HashMap<Class<?>, Map<Object,TDBProvider>>();		
		fModifiedProviders = new HashMap<Class<?>, Set<TDBProvider>>();		
		fModifiedObjects = new HashMap<Class<?>, Set<Object>>();
		
		fAvailableFunctions = new ArrayList<IDBFunction>();
		fTraceableFunctions = new ArrayList<TDBCalltraceEntry>();
		fIdMap = new HashMap<Integer, IDBFunction>();

		// Runs before the database load so that the early returns below still leave usable maps
		// and empty, non-null function lists.
		setup();

		IDBFunction function = null;
		// A null result and an exception are handled alike: the failure is traced and construction
		// ends with all three function collections empty.
		try {
			function = IDBDatabaseFactory.getInstance().openTestObject(testobject);
			if (function == null) {
				FileUtilities.trace(String.format("IDB: Failed to load test object `%s`\n", 
						testobject.getName()));
				return;
			}
		} catch (Exception x) {
			FileUtilities.trace(String.format("IDB: Failed to load test object `%s`; %s\n", 
					testobject.getName(), x.getMessage() == null ? x.toString() : x.getMessage()));
			return;
		}
		
		// The two fixed entries are placed first, ahead of every per-function entry.
		fTraceableFunctions.add(TDBCalltraceProviderImpl.fIgnoreCallTrace);
		fTraceableFunctions.add(TDBCalltraceProviderImpl.fNoCallExpected);
		
		// External functions are listed only when their stub usage marks them as stubs; known
		// functions below are all listed, and a known function overwrites an external one with the
		// same id in fIdMap.
		for (IDBFunction f: function.getExternalFunctions()) {
			if (function.getStubUsage(f).isStub()) {
				fAvailableFunctions.add(f);
				fTraceableFunctions.add(new TDBCalltraceEntryImpl(f));
				fIdMap.put(f.getId(), f);
			}
		}
		
		for (IDBFunction f: function.getKnownFunctions()) {
			fAvailableFunctions.add(f);			
			fTraceableFunctions.add(new TDBCalltraceEntryImpl(f));
			fIdMap.put(f.getId(), f);
		}
	}
	
	private void setup() {
		fModifiedProviders.put(TDBDeclarationsDefinitionsProvider.class,new HashSet<TDBProvider>());
		fModifiedProviders.put(TDBPrologEpilogProvider.class,new HashSet<TDBProvider>());
		fModifiedProviders.put(TDBStubCodeProvider.class,new HashSet<TDBProvider>());
		fModifiedProviders.put(TDBCalltraceProvider.class,new HashSet<TDBProvider>());
		
		fModifiedObjects.put(TDBDeclarationsDefinitionsProvider.class,new HashSet<Object>());
		fModifiedObjects.put(TDBPrologEpilogProvider.class,new HashSet<Object>());
		fModifiedObjects.put(TDBStubCodeProvider.class,new HashSet<Object>());
		fModifiedObjects.put(TDBCalltraceProvider.class,new HashSet<Object>());
		
		fProviderMap.put(TDBDeclarationsDefinitionsProvider.class, new HashMap<Object, TDBProvider>());
		fProviderMap.put(TDBPrologEpilogProvider.class, new HashMap<Object, TDBProvider>());
		fProviderMap.put(TDBStubCodeProvider.class, new HashMap<Object, TDBProvider>());
		fProviderMap.put(TDBCalltraceProvider.class, new HashMap<Object, TDBProvider>());
	}

	@Override
	public void invalidateCache(Object object) {
		// The cached provider is looked up before it is removed from fProviderMap; swapping these
		// steps would leave it in fModifiedProviders. An object with no cached provider makes
		// remove(null) a no-op.
		for (final Class<?> clazz : new Class<?>[]{TDBDeclarationsDefinitionsProvider.class,
				TDBPrologEpilogProvider.class,TDBStubCodeProvider.class,TDBCalltraceProvider.class}) {
			fModifiedObjects.get(clazz).remove(object);
			fModifiedProviders.get(clazz).remove(fProviderMap.get(clazz).get(object));
			fProviderMap.get(clazz).remove(object);
		}
	}
	
	@Override
	public TDBProvider getProvider(Object object, Class<?> clazz) {
		// Callers may pass an implementation class; after mapping, clazz must be one of the four
		// interfaces or the map lookup below yields null.
		clazz = mapClass(clazz);
		final Map<Object, TDBProvider> map = fProviderMap.get(clazz);
		TDBProvider result = map.get(object);
		if (result == null) {
			// Generated test steps get no prolog/epilog, stub-code or call-trace provider;
			// declarations/definitions are built only for modules and test objects anyway.
			boolean generated = false;
			if (object instanceof TestStep) {
				TestStep step = (TestStep)object;
				generated = step.getTestItemType().contains(TestItemType.GENERATED);			
			}
			if (TDBDeclarationsDefinitionsProvider.class == clazz) {
				if (object instanceof Module) {
					result = new TDBDeclarationsDefinitionsProviderImpl((Module)object,
							TDBProvider.Representation.DISPLAY);
				} else if (object instanceof TestObject) {
					result = new TDBDeclarationsDefinitionsProviderImpl((TestObject)object,
							TDBProvider.Representation.DISPLAY);
				}
			} else if (TDBPrologEpilogProvider.class == clazz) {
				if (object instanceof TestItem && ! generated) {
					result = TDBFactoryImpl.getInstance().createPrologEpilogProvider((TestItem)object,
							TDBProvider.Representation.DISPLAY);
				}
			} else if (TDBStubCodeProvider.class == clazz) {
				if (object instanceof Module) {
					result = new TDBStubCodeProviderImpl((Module)object,TDBProvider.Representation.DISPLAY);
				} else if (object instanceof TestObject) {
					result = new TDBStubCodeProviderImpl((TestItem)(TestObject)object, TDBProvider.Representation.DISPLAY);
				} else if (object instanceof TestItem && ! generated){
					result = new TDBStubCodeProviderImpl((TestItem)object,TDBProvider.Representation.DISPLAY);
				}				
			} else if (TDBCalltraceProvider.class == clazz && object instanceof TestStep && ! generated) {
				result = new TDBCalltraceProviderImpl(this,(TestStep)object);
			}
			// A null result is not cached, so an unsupported object/class pair is re-examined and
			// returns null on every call.
			if (result != null) {
				map.put(object, result);
			}
		}
		return result;
	}

	@Override
	public boolean getModified(Class<?> clazz, Object object) {
		clazz = mapClass(clazz);
		return fModifiedObjects.get(clazz).contains(object);
	}
	
	@Override
	public boolean getModified(Class<?> clazz) {
		clazz = mapClass(clazz);
		return ! fModifiedProviders.get(clazz).isEmpty();
	}

	@Override
	public void setModified(Class<?> clazz, TDBProvider provider) {
		clazz = mapClass(clazz);
	    fModifiedProviders.get(clazz).add(provider);
	    fModifiedObjects.get(clazz).add(provider.getObject());
	}

	@Override
	public void removeModified(Class<?> clazz, TDBProvider provider) {
		clazz = mapClass(clazz);
	    // A null provider clears every modification mark of that kind at once.
	    if (provider == null) {
		    fModifiedProviders.get(clazz).clear();
		    fModifiedObjects.get(clazz).clear();
	    } else {
		    fModifiedProviders.get(clazz).remove(provider);
		    fModifiedObjects.get(clazz).remove(provider.getObject());
	    }
	}
	
	@Override
	public Object getObject() {
		return fObject;
	}
	
	/**
	 * Reloading and the no-argument save do nothing here; saving happens only through save(Class).
	 */
	@Override
	public void reload() {
		// NOP
	}
	
	@Override
	public void save() {
		// NOP
	}
	
	@Override
	public void save(Class<?> clazz) {
		clazz = mapClass(clazz);
		
		// Each modified provider is saved and then the states are updated: a module updates all
		// its eligible test objects, a test object first commits its user-code parser, and a test
		// item updates its owning test object; the update repeats once per provider.
		for (final TDBProvider p : fModifiedProviders.get(clazz)) {
			p.save();	
			
			if (fObject instanceof Module) {
				updateModule((Module)fObject);
				continue;
			} 
			if (fObject instanceof TestObject) {
				TDBFactory.
				   getUsercodeParser((TessyObject)(TestObject)fObject).
				    commit();
				
				updateTestObject((TestObject) fObject);
				continue;
			} 
			if (fObject instanceof TestItem) {
				updateTestObject(((TestItem) fObject).getTestObject());
				continue;
			}
		}
		// Marks are cleared only after the loop, so an exception from a provider's save leaves all
		// of them in place.
		fModifiedProviders.get(clazz).clear();
	    fModifiedObjects.get(clazz).clear();
	}
	
	/**
	 * Implementation classes other than the six listed, and the interfaces themselves, pass
	 * through unchanged.
	 */
	private Class<?> mapClass(Class<?> clazz) {
		if (TDBDeclarationsDefinitionsProviderImpl.class == clazz) {
			return TDBDeclarationsDefinitionsProvider.class;
		} 
		if (TDBDefaultTestCasePrologEpilogProviderImpl.class == clazz) {
			return TDBPrologEpilogProvider.class; 
		} 
		if (TDBDefaultTestStepPrologEpilogProviderImpl.class == clazz) {
			return TDBPrologEpilogProvider.class; 
		} 
		if (TDBPrologEpilogProviderImpl.class == clazz) {
			return TDBPrologEpilogProvider.class; 
		} 
		if (TDBStubCodeProviderImpl.class == clazz) {
			return TDBStubCodeProvider.class; 
		}
		if (TDBCalltraceProviderImpl.class == clazz) {
			return TDBCalltraceProvider.class;
		}
		return clazz;
	}
	
	/**
	 * Read-only and newly added test objects are skipped, so only existing, writable test objects
	 * lose their states.
	 */
	private void updateModule(Module module) {
		for (final TestObject testobject : module.getTestObjects()) {
			if (testobject.isReadOnly()) {
				continue;
			}
			if (testobject.getTestObjectState().contains(TestObjectState.ADDED)) {
				continue;
			}
			updateTestObject(testobject);			
		}
	}
	
	/**
	 * A newly added test object only loses its ADDED flag; otherwise an evaluated object loses
	 * both data and execution states, and one with only a generated driver loses just its
	 * execution states.
	 */
	private void updateTestObject(TestObject testobject) {
		if (testobject.getTestObjectState().contains(TestObjectState.ADDED)) {
			testobject.removeTestObjectState(TestObjectState.ADDED);
		} 
		else {
			final Set<TestExecutionState> state = testobject.getTestExceutionState();
			if (state.contains(TestExecutionState.TEST_EVALUATED)) {
				testobject.removeTestDataState(TestDataState.getExecutionStates());
				testobject.removeTestExecutionState(TestExecutionState.getExecutionStates());
			}
			else if (state.contains(TestExecutionState.DRIVER_GENERATED)) {					
				testobject.removeTestExecutionState(TestExecutionState.getExecutionStates());
			}
		}		
	}

	/**
	 * Returns the live list rather than a copy, or null when built for a Module.
	 */
	List<IDBFunction> getAvailableFunctions() {
		return fAvailableFunctions;
	}

	List<TDBCalltraceEntry> getTracebleFunction() {
		return fTraceableFunctions;
	}

	Map<Integer, IDBFunction> getIdMap() {
		return fIdMap;
	} 
}
