/*
 * Holds the expected and actual call trace of one test step, or of a scenario test case wrapped as
 * a test step, and moves it between the test database and callers. Both constructors first gather
 * the functions that may be traced, from the given usercode provider or else in setupInterface
 * from the interface database. setupCalltrace then reads the stored traces, whose text form is
 * comma-separated id:count pairs that setupTrace parses into entries. setExpectedCalltrace
 * replaces the expected list in memory, and save writes it back in the same text form, clears the
 * stored actual trace and commits. Two shared marker entries stand for ignoring the trace and for
 * expecting no call.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.library.file.FileUtilities;
import com.obbebex.tessy.idb.api.IDBDatabaseFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.api.DefaultTestStep;
import com.obbebex.tessy.model.common.api.ScenarioTestCase;
import com.obbebex.tessy.model.common.api.TestDataState;
import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.common.api.TestStep;
import com.obbebex.tessy.model.common.api.TestType;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;
import com.obbebex.tessy.tdb.api.TDBCalltraceProvider;
import com.obbebex.tessy.tdb.database.TestDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Database access here is always bracketed by connect and disconnect, which this class inherits
 * from TDBProviderImpl.
 */
public class TDBCalltraceProviderImpl extends TDBProviderImpl implements
TDBCalltraceProvider {
	
	/**
	 * Marker entry with count -1 and no function; save stops encoding at the first such entry, so
	 * neither it nor anything after it is ever stored.
	 */
	private static class IgnoreCallTrace implements TDBCalltraceEntry
	{
		@Override
		public int getCount() {
			return -1;
		}

		@Override
		public IDBFunction getFunction() {
			return null;
		}

		@Override
		public String getFunctionName() {
			return "*** Ignore Call Trace ***";
		}

		@Override
		public State getState() {
			return null;
		}

		/**
		 * Ignored, so the marker's count stays fixed whatever a caller sets.
		 */
		@Override
		public void setCount(int count) {
		}

		/**
		 * Returns a fresh marker rather than this instance; save tests markers by type, so a clone
		 * is still treated as a marker.
		 */
		@Override
		public TDBCalltraceEntry clone() {
			return new IgnoreCallTrace();
		}

		@Override
		public int getFunctionId() {
			return 0;
		}
	}
	
	/**
	 * Marker entry with count 0; save writes it as the pair 0:0 and stops there, and setupTrace
	 * maps a stored trace of exactly "0:0" back to the shared instance.
	 */
	private static class NoCallExpected implements TDBCalltraceEntry
	{
		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public IDBFunction getFunction() {
			return null;
		}

		@Override
		public String getFunctionName() {
			return "*** No Call Expected ***";
		}

		@Override
		public State getState() {
			return null;
		}

		/**
		 * Ignored, so the count stays 0.
		 */
		@Override
		public void setCount(int count) {
		}

		@Override
		public TDBCalltraceEntry clone() {
			return new NoCallExpected();
		}

		@Override
		public int getFunctionId() {
			return 0;
		}
	}
		
	/**
	 * Shared by every provider instance; setupInterface puts both at the head of the traceable
	 * list, and setupTrace hands out fNoCallExpected itself.
	 */
	static TDBCalltraceEntry  fIgnoreCallTrace = new IgnoreCallTrace();
	static TDBCalltraceEntry  fNoCallExpected  = new NoCallExpected();
	private final TestStep    fTestStep;
	private List<IDBFunction> fAvailableFunctions;
	/**
	 * null means no expected trace; setExpectedCalltrace never keeps an empty list here.
	 */
	private List<TDBCalltraceEntry> fExpectedCalltrace;
	private List<TDBCalltraceEntry> fActualCalltrace;
	private List<TDBCalltraceEntry> fTraceableFunctions;
	/**
	 * Resolves stored function ids in setupTrace; it is filled together with the two lists above,
	 * from the usercode provider or in setupInterface.
	 */
	private Map<Integer, IDBFunction>fIdMap;
	/**
	 * Reported by getModified; the constructor and save set it to false.
	 */
	private boolean              fModified;
	
	
	
	/********************************************************************
	 * Constructor.
	 ********************************************************************
	 */
	TDBCalltraceProviderImpl(TDBUsercodeProviderImpl usercode, TestStep teststep) {
		super(teststep);
		fAvailableFunctions = new ArrayList<IDBFunction>();
		fTraceableFunctions = new ArrayList<TDBCalltraceEntry>();
		fIdMap              = new HashMap<Integer, IDBFunction>();
		fTestStep           = teststep;
		fExpectedCalltrace  = null;
		fActualCalltrace    = null;
		fModified           = false;

		// The usercode provider's lists and id map replace the empty ones, so setupInterface skips
		// its lookup as long as the available list is non-empty.
		if (usercode != null)
		{
			fAvailableFunctions = usercode.getAvailableFunctions();
			fTraceableFunctions = usercode.getTracebleFunction();
			fIdMap              = usercode.getIdMap();
		}
		
		// Must run after the id map is in place, since setupTrace resolves ids through fIdMap.
		setupCalltrace();
	}

	
	/********************************************************************
	 * Constructor.
	 ********************************************************************
	 */
	TDBCalltraceProviderImpl(TDBUsercodeProviderImpl usercode, ScenarioTestCase testcase) {
		super(testcase);

		fAvailableFunctions = new ArrayList<IDBFunction>();
		fTraceableFunctions = new ArrayList<TDBCalltraceEntry>();
		fIdMap              = new HashMap<Integer, IDBFunction>();
		fActualCalltrace    = null;

		// Wraps the scenario test case as a test step that forwards the test object and both ids
		// to it.
		fTestStep = new DefaultTestStep() {
			ScenarioTestCase fScenarioTestCase;
			{
				fScenarioTestCase = testcase;
			}
			
			@Override
			public TestObject getTestObject() {
				return fScenarioTestCase.getTestObject();
			}

			@Override
			public long getId() {
				return fScenarioTestCase.getId();
			}

			@Override
			public long getForeignId() {
				return fScenarioTestCase.getForeignId();
			}
		};

		setupCalltrace();
	}
	

	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#getTestStep()
	 ********************************************************************
	 */
	@Override
	public TestStep getTestStep()
	{
		return fTestStep;
	}

	
	/********************************************************************
     * (non-Javadoc)
     * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#getModified()
     ********************************************************************
     */
	@Override
	public boolean getModified()
	{
		return fModified;
	}
	
	
	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#getAvailableFunctions()
	 ********************************************************************
	 */
	@Override
	public List<IDBFunction> getAvailableFunctions() {
		return fAvailableFunctions;
	}

	
	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#getIgnoreCallTrace()
	 ********************************************************************
	 */
	@Override
	public TDBCalltraceEntry getIgnoreCallTrace() 
	{
		return fIgnoreCallTrace;
	}


	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#getNoCallExpected()
	 ********************************************************************
	 */
	@Override
	public TDBCalltraceEntry getNoCallExpected() 
	{
		return fNoCallExpected;
	}


	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#getTraceableFunctions()
	 ********************************************************************
	 */
	@Override
    public List<TDBCalltraceEntry> getTraceableFunctions()
    {
        // Callers get a read-only view; the list may be the one obtained from the usercode
        // provider.
        return Collections.unmodifiableList(fTraceableFunctions);
    }

    
	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#getActualCalltrace()
	 ********************************************************************
	 */
	@Override
	public List<TDBCalltraceEntry> getActualCalltrace()
	{
        // null, not an empty list, means no actual trace was loaded or it was cleared.
        if (fActualCalltrace == null)
            return null;
		
		return Collections.unmodifiableList(fActualCalltrace);
	}

    
	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#clearActualCalltrace()
	 ********************************************************************
	 */
	@Override
	public void clearActualCalltrace()
	{
	    // Only the in-memory copy is dropped; the stored actual trace stays until save overwrites
	    // it with null.
	    fActualCalltrace = null;
	}

	
	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#getExpectedCalltrace()
	 ********************************************************************
	 */
	@Override
	public List<TDBCalltraceEntry> getExpectedCalltrace()
	{
        if (fExpectedCalltrace == null)
            return null;
		
		return Collections.unmodifiableList(fExpectedCalltrace);
	}


	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#setExpectedCalltrace(java.util.List)
	 ********************************************************************
	 */
	@Override
	public void setExpectedCalltrace(List<TDBCalltraceEntry> callTrace)
	{
		// Both states are removed first, so a null or empty argument leaves the step with no call
		// trace state; CALLTRACE is set again only for a non-empty list.
		fTestStep.removeTestDataState(TestDataState.CALLTRACE_PASSED, TestDataState.CALLTRACE);
		
	    if (callTrace == null || callTrace.size() == 0)
	    {
	        fExpectedCalltrace = null;
	    }
	    else
	    {
	        // Copies the argument, so later changes to the caller's list don't change the expected
	        // trace.
	        fExpectedCalltrace = new ArrayList<TDBCalltraceEntry>(callTrace);
	        fTestStep.setTestDataState(TestDataState.CALLTRACE);
	    }
	}


	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#save()
	 ********************************************************************
	 */
	@Override
	public void save()
	{
		// Stays null when there is no expected trace or nothing was encoded, and null clears the
		// stored expected trace.
		String expectedCalltrace = null;
		TestDatabase db = (TestDatabase) connect();
		try
		{
		    if  (fExpectedCalltrace != null)
		    {
		        StringBuilder builder = new StringBuilder();
		        for (TDBCalltraceEntry i : fExpectedCalltrace)
		        {
		            // Example: entries f(id 3, count 2), Ignore, f(id 5, count 1) are saved as
		            // "3:2".
		            if (i instanceof IgnoreCallTrace)
		                break;
		            
                    // Example: a list holding only NoCallExpected is saved as "0:0".
                    if (i instanceof NoCallExpected)
                    {
                        if (builder.length() > 0)
                            builder.append(',');
                        builder.append("0:0");
                        break;
                    }

		            IDBFunction function = i.getFunction();
		            {
    		            if (builder.length() > 0)
    		                builder.append(',');
                        // Writes getFunctionId when getFunction returns null, so the entry's id is
                        // still stored.
                        builder.append(function != null ? function.getId() : i.getFunctionId());
                        builder.append(':');
                        builder.append(i.getCount());
		            }
		        }
		        
		        // An empty builder (no entries before a leading Ignore marker) stores
		        // null rather than an empty string, so setupTrace reads it back as no trace.
		        if (builder.length() > 0)
		            expectedCalltrace = builder.toString();
		    }
		        
		    // Saving a new expectation also clears the stored actual trace, and the single commit
		    // makes both writes take effect together.
		    db.setActualCalltrace(fTestStep, null);
		    db.setExpectedCalltrace(fTestStep, expectedCalltrace);
		    db.commit();
		    
		    // Passed and failed results are cleared along with CALLTRACE, and CALLTRACE comes back
		    // only when a trace was written.
		    fTestStep.removeTestDataState(TestDataState.CALLTRACE, 
		                                  TestDataState.CALLTRACE_FAILED,
		                                  TestDataState.CALLTRACE_PASSED);
		    if (expectedCalltrace != null)
		        fTestStep.setTestDataState(TestDataState.CALLTRACE);
		    
		    fModified = false;
		}
		finally
		{
			// Runs even when a write throws, pairing with the connect above.
			disconnect();
		}
	}

	
	/********************************************************************
	 * (non-Javadoc)
	 * @see com.obbebex.tessy.tdb.api.TDBCalltraceProvider#reload()
	 ********************************************************************
	 */
	@Override
	public void reload()
	{
		
	}
	
	
    /********************************************************************
     * Read the callTrace from the database 
     ********************************************************************
     */
    private void setupCalltrace()
    {
    	// Component tests read the stored traces regardless of state; other tests only when the
    	// step's data state contains CALLTRACE.
    	boolean have_calltrace = false;
    	// get type of module
    	if (TestType.COMPONENT == fTestStep.getTestObject().getModule().getTestType())
    	{
    		// ignore test data state for component tests
    		have_calltrace = true;
    	}
    	else
    	{
	        // read test data state to see if a calltrace should be there
	        have_calltrace = fTestStep.getTestDataState().contains(TestDataState.CALLTRACE);
    	}
        
        
        try
        {
            // connect is called inside the try, so disconnect in the finally block runs even when
            // connect throws.
            TestDatabase db = (TestDatabase) connect();
            // A wrapped scenario test case skips the interface lookup and the expected trace; only
            // its actual trace is read below.
            if (!(fTestStep instanceof DefaultTestStep))
            {
	            TestObject testobject = fTestStep.getTestObject();
	            // fetch interface info from openIDB db
	            setupInterface(testobject);
	
	            if (have_calltrace)
	            {
	                // get expected trace
	                String expected_calltrace = db.getExpectedCalltrace(fTestStep); 
	                // setupTrace returns null for a missing or empty stored string.
	                fExpectedCalltrace = setupTrace(expected_calltrace);
	            }
            }
            // get actual trace
        	if (have_calltrace)
        	{
                // For a wrapped scenario test case fIdMap is still the empty map from its
                // constructor, so every non-negative id in this trace becomes a NOT_FOUND entry.
                String actual_calltrace   = db.getActualCalltrace(fTestStep);
                fActualCalltrace   = setupTrace(actual_calltrace);
        	}
        }
        finally
        {
            disconnect();
        }
    }

    
	/********************************************************************
	 * Load the traceable functions of the test object from the
	 * interface database, unless they are already known.
	 * 
	 * @param testobject the test object to load
	 ********************************************************************
	 */
	private void setupInterface(TestObject testobject)
	{
		// The lists are rebuilt here only when no functions are known yet, for example when no
		// usercode supplied them.
		if (fAvailableFunctions != null && !fAvailableFunctions.isEmpty())
			return;

		// New collections replace the current ones, so from here on this provider no longer shares
		// lists with the usercode provider.
		fAvailableFunctions = new ArrayList<IDBFunction>();
		fTraceableFunctions = new ArrayList<TDBCalltraceEntry>();
		fIdMap              = new HashMap<Integer, IDBFunction>();
		// In lists built here the two markers always come before any function.
		fTraceableFunctions.add(fIgnoreCallTrace);
		fTraceableFunctions.add(fNoCallExpected);
		IDBFunction idb_function = null;
		// openIDB db
		try
		{
			// Any failure to open is only traced, leaving the two markers and empty function
			// lists.
			idb_function = IDBDatabaseFactory.getInstance().openTestObject(testobject);
			if (idb_function != null)
			{
				for (IDBFunction i : idb_function.getExternalFunctions())
				{
					// An external function counts only when its stub usage is a stub; every known
					// function is added below without such a check.
					if (idb_function.getStubUsage(i).isStub())
					{
						fAvailableFunctions.add(i);
						fTraceableFunctions.add(new TDBCalltraceEntryImpl(i));
						fIdMap.put(i.getId(), i);
					}
				}

		        for (IDBFunction i : idb_function.getKnownFunctions())
			    {
			    	fAvailableFunctions.add(i);
			    	fTraceableFunctions.add(new TDBCalltraceEntryImpl(i));
			    	fIdMap.put(i.getId(), i);
			    }
			}
	        else
	        {
	        	// Callers see no exception; a test object that can't be opened is only reported in
	        	// the trace.
	        	FileUtilities.trace(String.format("IDB: Failed to load test object `%s`\n", testobject.getName()));
	        }
		} 
		catch (Exception e)
		{
			FileUtilities.trace(String.format("IDB: Failed to load test object `%s`; %s\n", testobject.getName(),
					e.getMessage() == null ? e.toString() : e.getMessage()));
		}
	}

	
	/********************************************************************
	 * Parse trace pairs.  E.G. 1:4,5:3,99:1
	 * @param trace
	 * @return the parsed entries, or null for an empty trace
	 ********************************************************************
	 */
	private List<TDBCalltraceEntry> setupTrace(String trace)
	{
		if (trace == null || trace.isEmpty())
			return null;

		List<TDBCalltraceEntry> list = new ArrayList<TDBCalltraceEntry>();
		// "0:0" on its own is the NoCallExpected marker written by save.
		if (trace.equals("0:0"))
		{
			list.add(fNoCallExpected);
			return list;
		}

		// Example: "1:4,99:1" gives two entries; id 1, if found in fIdMap, becomes an OK entry
		// with that function and count 4, and id 99, if absent, a NOT_FOUND entry with count 1. A
		// pair without ':' or with non-numeric text throws, and the exception leaves
		// setupCalltrace.
		for (String i : trace.split(","))
		{
			String[] call = i.split(":");
			int id        = Integer.parseInt(call[0]);
			int count     = Integer.parseInt(call[1]);
			IDBFunction function = fIdMap.get(id);
			TDBCalltraceEntry entry = null;
			// Negative ids become OK entries with no function attached; non-negative ids missing
			// from fIdMap keep their id and count but are marked NOT_FOUND.
			if (id < 0)
				entry = new TDBCalltraceEntryImpl(id, count, TDBCalltraceEntry.State.OK);
			else if (function == null)
				entry = new TDBCalltraceEntryImpl(id, count, TDBCalltraceEntry.State.NOT_FOUND);
			else
				entry = new TDBCalltraceEntryImpl(function, count, TDBCalltraceEntry.State.OK);
			
			list.add(entry);
		}
		
		return list;
	}


	@Override
	public Object getObject()
	{
		// This is the test step, or the wrapper built for a scenario test case.
		return fTestStep;
	}


	public void shutdown() {
		
	}
	
}
