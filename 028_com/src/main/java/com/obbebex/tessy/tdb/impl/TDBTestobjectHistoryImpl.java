/*
 * Keeps, for one test object, a bounded cache of the test data loaded for earlier test runs, and
 * uses it to say whether a value in a current test step differs from that run and what the old
 * value was. getEntry loads a run on first use through TDBFactory, stores it and fires a LOADED
 * event. Each entry then maps current test steps and interface objects to their counterparts in
 * the loaded run, matching steps by id and objects by qualified name plus passing, and caches
 * those mappings too. Values are compared as strings.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.tessy.idb.api.IFPass;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.tdb.api.TDBArrayElement;
import com.obbebex.tessy.tdb.api.TDBFactory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestStep;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobject;
import com.obbebex.tessy.tdb.api.TDBTestobjectHistory;
import com.obbebex.tessy.tdb.api.TDBUnion;
import com.obbebex.tessy.tdb.api.TDBValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

final class TDBTestobjectHistoryImpl implements TDBTestobjectHistory {

	/**
	 * Read once when the class loads; Boolean.valueOf gives false when the property is unset or
	 * holds anything but "true", so tracing is off by default.
	 */
	private static final boolean TRACE = Boolean.valueOf(System.getProperty("com.obbebex.tessy.tdb.history.trace")).booleanValue();

	private final TestObject testObject;
	private final Map<TestRun, TDBTestobjectEntry> cache;
	private final EventService eventService;

	public TDBTestobjectHistoryImpl(final TestObject testObject, final EventService eventService) {
		if (testObject == null) {
			throw new IllegalArgumentException("argument \"testObject\" must not be null.");
		}
		if (eventService == null) {
			throw new IllegalArgumentException("argument \"eventService\" must not be null.");
		}
		this.testObject = testObject;

		this.eventService = eventService;
		// The third constructor argument turns on access order, so each get moves a run to the
		// end; removeEldestEntry runs after every put and drops the least recently used run once
		// the size goes past MAX_SIZE. The synchronized wrapper guards single calls only.
		this.cache = Collections.synchronizedMap(new LinkedHashMap<TestRun, TDBTestobjectEntry>(1, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<TestRun, TDBTestobjectEntry> eldest) {
				if (size() > TDBTestobjectHistory.MAX_SIZE) {
					return true;
				}
				return false;
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBTestobjectHistory#load(com.obbebex.tessy.model.common.api.TestRun, org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void load(final TestRun testRun, final IProgressMonitor monitor) {
		// A null monitor is replaced so the calls below need no checks; testRun itself must not be
		// null, as its name is read before anything else.
		IProgressMonitor audited = monitor;
		if (audited == null) {
			audited = new NullProgressMonitor();
		}
		audited.beginTask(String.format("Loading data for test run \"%s\"...", testRun.getName()), IProgressMonitor.UNKNOWN);
		try {
			// The result is discarded: this call only loads the run into the cache ahead of later
			// queries.
			getEntry(testRun);
		} finally {
			audited.done();			
		}
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBTestobjectHistory#discard(com.obbebex.tessy.model.common.api.TestRun)
	 */
	@Override
	public void discard(final TestRun testRun) {
		removeEntry(testRun);
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBTestobjectHistory#isModified(com.obbebex.tessy.model.common.api.TestRun, com.obbebex.tessy.tdb.api.TDBTestdataProvider, com.obbebex.tessy.tdb.api.TDBInterfaceObject)
	 */
	@Override
	public boolean isModified(final TestRun testRun, final TDBTestdataProvider tdbTestdataProvider, final TDBInterfaceObject tdbInterfaceObject) {
		// Unsupported or unknown input gives false instead of an exception, so callers can ask
		// about any object.
		if (tdbInterfaceObject == null) {
			return false;
		}
		if (!(tdbTestdataProvider instanceof TDBTestStep)) {
			return false;
		}
		TDBTestobjectEntry entry = getEntry(testRun);
		if (entry == null) {
			return false;
		}
		return entry.isModified((TDBTestStep) tdbTestdataProvider, tdbInterfaceObject);
	}

	/* (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBTestobjectHistory#getOriginalValue(com.obbebex.tessy.model.common.api.TestRun, com.obbebex.tessy.tdb.api.TDBTestdataProvider, com.obbebex.tessy.tdb.api.TDBInterfaceObject)
	 */
	@Override
	public String getOriginalValue(TestRun testRun, TDBTestdataProvider tdbTestdataProvider, TDBInterfaceObject tdbInterfaceObject) {
		if (tdbInterfaceObject == null) {
			return null;
		}
		if (!(tdbTestdataProvider instanceof TDBTestStep)) {
			return null;
		}
		TDBTestobjectEntry entry = getEntry(testRun);
		if (entry == null) {
			return null;
		}
		return entry.getOriginalValue((TDBTestStep) tdbTestdataProvider, tdbInterfaceObject);
	}

	private TDBTestobjectEntry getEntry(final TestRun testRun) {
		// Runs that do not belong to this test object are never loaded or cached.
		if (!testObject.getTestRuns().contains(testRun)) {
			return null;
		}

		TDBTestobjectEntry result;

		// Locking on the run makes the check and the load one step per run, so two threads asking
		// for the same run load it once and fire a single event, while different runs can load in
		// parallel.
		synchronized (testRun) {
			result = cache.get(testRun);
			if (result == null) {
				TDBTestobject tdbTestobject = TDBFactory.createTestObject(testRun);
				result = new TDBTestobjectEntry(testRun, tdbTestobject);
				cache.put(testRun, result);
				eventService.fireEvent(this, TessyEvent.LOADED, testRun);
			}
		}
		return result;
	}

	private boolean removeEntry(final TestRun testRun) {
		if (testRun == null) {
			return false;
		}
		// Identity comparison: the run must point at this exact test object.
		if (testRun.getTestObject() != testObject) {
			return false;
		}
		if (cache.remove(testRun) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Holds the test object loaded for one run and two LRU caches that translate current objects
	 * into that loaded object's equivalents.
	 */
	private static final class TDBTestobjectEntry {

		private static final int MAX_TESTSTEPS = 16;
		private static final int MAX_INTERFACE_OBJECTS = 128;

		private final TestRun testRun;
		private final TDBTestobject tdbTestobject;

		private final Map<TDBTestStep, TDBTestStep> testSteps;
		private final Map<TDBInterfaceObject, TDBInterfaceObject> interfaceObjects;

		public TDBTestobjectEntry(TestRun testRun, TDBTestobject tdbTestobject) {
			this.testRun = testRun;
			this.tdbTestobject = tdbTestobject;

			// Same access-ordered eviction as the run cache, capped at 16 steps and 128 interface
			// objects; an evicted mapping is simply resolved again on the next query.
			this.testSteps = Collections.synchronizedMap(new LinkedHashMap<TDBTestStep, TDBTestStep>(1, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<TDBTestStep, TDBTestStep> eldest) {
					if (size() > MAX_TESTSTEPS) {
						return true;
					}
					return false;
				}
			});
			this.interfaceObjects = Collections.synchronizedMap(new LinkedHashMap<TDBInterfaceObject, TDBInterfaceObject>(1, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry<TDBInterfaceObject, TDBInterfaceObject> eldest) {
					if (size() > MAX_INTERFACE_OBJECTS) {
						return true;
					}
					return false;
				}
			});
		}

		public boolean isModified(final TDBTestStep tdbTestStep, final TDBInterfaceObject tdbInterfaceObject) {

			TDBTestStep originalTestStep = getTestStep(tdbTestStep);
			if (originalTestStep == null) {
				return false;
			}

			TDBInterfaceObject originalInterfaceObject = getInterfaceObject(tdbInterfaceObject);
			if (originalInterfaceObject == null) {
				return false;
			}

			TDBInterfaceObject current = tdbInterfaceObject;
			// For an array element, the current value is read from its array type, while the
			// original side uses whatever find returned for the element's qualified name.
			if (tdbInterfaceObject instanceof TDBArrayElement) {
				current = ((TDBArrayElement) tdbInterfaceObject).getArrayType();
			}
			// String.valueOf turns null into "null", so two missing values count as equal and a
			// missing value against a present one counts as modified.
			String value = String.valueOf(getValue(tdbTestStep, current));
			String originalValue = String.valueOf(getValue(originalTestStep, originalInterfaceObject));

			if (TRACE) {
				System.err.printf("%d.%d %s: %s\n\tcurrent:  %s|%s\n\toriginal: %s|%s\n", //$NON-NLS-1$
						tdbTestStep.getTestStep().getTestCaseNumber(), tdbTestStep.getTestStep().getTestStepNumber(),
						current.getQualifiedName(), value.equals(originalValue) ? "EQUAL" : "MODIFIED", //$NON-NLS-1$ //$NON-NLS-2$
						current.getClass().getSimpleName(), value,
						originalInterfaceObject.getClass().getSimpleName(), originalValue);
			}
			return !value.equals(originalValue);
		}

		public String getOriginalValue(final TDBTestStep tdbTestStep, final TDBInterfaceObject tdbInterfaceObject) {

			TDBTestStep originalTestStep = getTestStep(tdbTestStep);
			if (originalTestStep == null) {
				return null;
			}

			TDBInterfaceObject originalInterfaceObject = getInterfaceObject(tdbInterfaceObject);
			if (originalInterfaceObject == null) {
				return null;
			}

			String originalValue = getValue(originalTestStep, originalInterfaceObject);
			if (originalValue == null) {
				// A missing original value is shown as "-" rather than null.
				originalValue = "-"; //$NON-NLS-1$
			}
			return originalValue;
		}

		private TDBTestStep getTestStep(final TDBTestStep tdbTestStep) {
			if (!belongsToTestObject(tdbTestStep)) {
				return null;
			}

			// Failed lookups are not cached, so a step absent from the loaded run is queried again
			// on every call.
			TDBTestStep result = testSteps.get(tdbTestStep);
			if (result == null) {
				long id = tdbTestStep.getTestStep().getId();
				result = tdbTestobject.getTestStep(id);
				if (result != null) {
					testSteps.put(tdbTestStep, result);
				}
			}
			return result;
		}

		private TDBInterfaceObject getInterfaceObject(final TDBInterfaceObject tdbInterfaceObject) {
			if (!belongsToTestObject(tdbInterfaceObject)) {
				return null;
			}

			TDBInterfaceObject result = interfaceObjects.get(tdbInterfaceObject);
			if (result == null) {
				String name = tdbInterfaceObject.getQualifiedName();
				// Qualified name and passing together identify the matching object, since find is
				// given both.
				IFPass passing = tdbInterfaceObject.getInterfaceObject().getPassing();
				result = tdbTestobject.find(name, passing);
				if (result != null) {
					interfaceObjects.put(tdbInterfaceObject, result);
				}
			}
			return result;
		}

		private boolean belongsToTestObject(final TDBTestStep tdbTestStep) {
			if (tdbTestStep == null) {
				return false;
			}
			return belongsToTestObject(tdbTestStep.getTDBTestObject());
		}

		private boolean belongsToTestObject(final TDBInterfaceObject tdbInterfaceObject) {
			if (tdbInterfaceObject == null) {
				return false;
			}
			return belongsToTestObject(tdbInterfaceObject.getTestObject());
		}

		private boolean belongsToTestObject(final TDBTestobject tdbTestobject) {
			if (tdbTestobject == null) {
				return false;
			}
			TestObject testObject = tdbTestobject.getTestObject();
			// Identity comparison: objects from another test object's data are never matched
			// against this run.
			if (testRun.getTestObject() != testObject) {
				return false;
			}
			return true;
		}

		private static String getValue(final TDBTestStep tdbTestStep, final TDBInterfaceObject tdbInterfaceObject) {
			// For a union, the value compared is the name of the selected component.
			if (tdbInterfaceObject instanceof TDBUnion) {
				return tdbTestStep.getComponentName((TDBUnion) tdbInterfaceObject);
			}
			TDBValue tdbValue = tdbTestStep.getValue(tdbInterfaceObject);

			// Data types other than Input and Expected give null, which isModified then treats as
			// "null" on both sides, so such objects never show as modified.
			switch (tdbInterfaceObject.getDataType()) {
				case Input:
					return tdbTestStep.getInputValue(tdbInterfaceObject, tdbValue);
				case Expected:
					return tdbTestStep.getExpectedValue(tdbInterfaceObject, tdbValue);
				default:
					return null;
			}
		}

	}

}
