package com.obbebex.tessy.tdb.impl;

import com.obbebex.event.api.Event;
import com.obbebex.event.api.EventListener;
import com.obbebex.event.api.EventService;
import com.obbebex.event.api.EventType;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestRun;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.service.Services;
import com.obbebex.tessy.tdb.Activator;
import com.obbebex.tessy.tdb.api.TDBHistory;
import com.obbebex.tessy.tdb.api.TDBInterfaceObject;
import com.obbebex.tessy.tdb.api.TDBTestdataProvider;
import com.obbebex.tessy.tdb.api.TDBTestobjectHistory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Handle test data history for active {@link TestObject}.
 */
final class TDBHistoryImpl implements TDBHistory, EventListener {

	/**
	 * Cache maximum number of {@link TDBTestobjectHistory} objects.
	 */
	private static final int MAX_SIZE = 4;

	/**
	 * A history for a {@link TestObject} that cannot
	 * have a history.
	 */
	private static final TDBTestobjectHistory NULL_HISTORY = new NullHistory();

	/**
	 * Caches all created {@link TDBTestobjectHistory} objects.
	 */
	private final Map<TestObject, TDBTestobjectHistory> cache;

	/**
	 * Histories get this service; the listener is added weakly, so the service does not keep this
	 * instance reachable.
	 */
	private final EventService eventService = Services.require(EventService.class);

	/**
	 * Constructs a new instance.
	 */
	public TDBHistoryImpl() {
		eventService.addWeakListener(this);
		// Access-ordered map, so the least recently used history is evicted once more than
		// MAX_SIZE are cached. Wrapped as synchronized because events and callers may run on
		// different threads.
		cache = Collections.synchronizedMap(new LinkedHashMap<TestObject, TDBTestobjectHistory>(1, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<TestObject, TDBTestobjectHistory> eldest) {
				if (size() > MAX_SIZE) {
					return true;
				}
				return false;
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.obbebex.event.api.EventListener#handleEvent(com.obbebex.event.api.Event)
	 */
	public void handleEvent(final Event event) {
		final Object source = event.getSource();
		final EventType type = event.getType();
		// On deletion of a test object its history and all its pending load jobs are dropped; on
		// evaluation the active run is discarded and reloaded in the background.
		if (source instanceof TestObject) {
			final TestObject testObject = (TestObject)source;
			if (type == CommonEvent.DELETED) {
				cache.remove(testObject);
				Job.getJobManager().cancel(new LoadHistoryJobFamily(testObject));
			} else if (type == TessyEvent.EVALUATED) {
				final TDBTestobjectHistory history = cache.get(testObject);
				// Only histories already cached are refreshed; none is created here.
				if (history == null) {
					// ignore
					return;
				}
				final TestRun testRun = testObject.getActiveTestRun();
				history.discard(testRun);
				loadTestRun(history, testRun);
			}
		} else if (source instanceof TestRun) {
			final TestRun testRun = (TestRun)source;
			final TestObject testObject = testRun.getTestObject();
			final TDBTestobjectHistory history = cache.get(testObject);
			if (history == null) {
				// ignore
				return;
			}
			// Deleting a test run discards it from the history and cancels only load jobs for that
			// run.
			if (type == CommonEvent.DELETED) {
				history.discard(testRun);
				Job.getJobManager().cancel(new LoadHistoryJobFamily(testRun));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBHistory#getHistory(com.obbebex.tessy.model.common.api.TestObject)
	 */
	public TDBTestobjectHistory getHistory(final TestObject testObject) {
		if (testObject == null) {
			return NULL_HISTORY;
		}

		if (testObject.isReadOnly()) {
			return NULL_HISTORY;
		}
		
		// only unit tests have a history
		if (testObject.getModule().getTestType() != TestType.UNIT) {
			return NULL_HISTORY;
		}
		// Locks on the test object so get-then-put creates one history per test object even under
		// concurrent calls.
		synchronized (testObject) {
			TDBTestobjectHistory history = cache.get(testObject);
			if (history == null) {
				history = new TDBTestobjectHistoryImpl(testObject, eventService);
				cache.put(testObject, history);
			}
			return history;
		}
	}

	/**
	 * Load a test run asynchronously.
	 *
	 * @param testRun the test run to load.
	 */
	private void loadTestRun(final TDBTestobjectHistory history, final TestRun testRun) {
		// A system job, hidden from the user.
		final Job job = new LoadHistoryJob(history, testRun);
		job.setUser(false);
		job.setSystem(true);
		job.schedule();
	}

	/**
	 * Asynchronously load a test run.
	 */
	private static final class LoadHistoryJob extends Job {

		/**
		 * The {@link TDBTestobjectHistory} that the test run will be
		 * loaded in.
		 */
		private final TDBTestobjectHistory history;

		/**
		 * The test run to load.
		 */
		private final TestRun testRun;

		/**
		 * Constructs a new instance.
		 *
		 * @param history the TDBTestobjectHistory that the test run will be
		 * loaded in.
		 * @param testRun the test run to load.
		 */
		public LoadHistoryJob(final TDBTestobjectHistory history, final TestRun testRun) {
			super(String.format("Load test run \"%s\"", testRun.getName()));
			this.history = history;
			this.testRun = testRun;
		}

		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			IStatus result;
			try {
				history.load(testRun, monitor);
				result = Status.OK_STATUS;
			} catch (final Throwable exception) {
				result = new Status(IStatus.ERROR, "com.obbebex.tessy.tdb",
				                    exception.getMessage(), exception);
				Activator.getDefault().getLog().log(result);
			}
			return result;
		}

		/**
		 * Matches a family with the same test object, either for any run (null run) or the same
		 * run, compared by identity.
		 */
		@Override
		public boolean belongsTo(final Object family) {
			if (!(family instanceof LoadHistoryJobFamily)) {
				return false;
			}
			final LoadHistoryJobFamily loadHistoryJobFamily = (LoadHistoryJobFamily)family;

			final TestObject testObject = loadHistoryJobFamily.getTestObject();
			if (testObject != this.testRun.getTestObject()) {
				return false;
			}
			final TestRun testRun = loadHistoryJobFamily.getTestRun();
			if (testRun == null) {
				return true;
			}
			if (testRun == this.testRun) {
				return true;
			}
			return false;
		}
	}

	/**
	 * An identifier that is compared when a job's {@link Job#belongsTo(Object)}
	 * is called.
	 */
	private static final class LoadHistoryJobFamily {
		/**
		 * A test object that owns the history being loaded.
		 */
		private final TestObject testObject;

		/**
		 * The test run to load or <code>null</code> for any test run.
		 */
		private final TestRun testRun;

		/**
		 * Constructs a new instance.
		 *
		 * @param testObject cancels jobs of this {@link TestObject}.
		 */
		public LoadHistoryJobFamily(final TestObject testObject) {
			this(testObject, null);
		}

		/**
		 * Constructs a new instance.
		 *
		 * @param testRun cancels jobs of this {@link TestRun}.
		 */
		public LoadHistoryJobFamily(final TestRun testRun) {
			this(testRun.getTestObject(), testRun);
		}

		private LoadHistoryJobFamily(final TestObject testObject, final TestRun testRun) {
			this.testObject = testObject;
			this.testRun = testRun;
		}

		/**
		 * Returns a test object that owns the target history.
		 *
		 * @return a {@link TestObject}.
		 */
		public TestObject getTestObject() {
			return testObject;
		}

		/**
		 * Returns a test run that for the target history.
		 *
		 * @return a {@link TestRun}.
		 */
		public TestRun getTestRun() {
			return testRun;
		}
	}

	/**
	 * An empty {@link TDBTestobjectHistory} used as a placeholder for
	 * {@link TestObject}s that cannot have a history.
	 */
	private static final class NullHistory implements TDBTestobjectHistory {
		public NullHistory() {
		}

		@Override
		public void load(final TestRun testRun, final IProgressMonitor monitor) {
		}

		@Override
		public void discard(final TestRun testRun) {
		}

		@Override
		public boolean isModified(final TestRun testRun, final TDBTestdataProvider variable, final TDBInterfaceObject component) {
			return false;
		}

		@Override
		public String getOriginalValue(final TestRun testRun,
									   final TDBTestdataProvider variable,
									   final TDBInterfaceObject component) {
			return null;
		}
	}
}
