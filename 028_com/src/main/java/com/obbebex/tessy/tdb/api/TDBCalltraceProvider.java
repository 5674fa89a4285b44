/*
 * Declares the call-trace data of one test step: the functions that could be listed and the
 * entries that can be traced. The expected trace is read and replaced as a whole list, while the
 * actual trace can only be read or cleared. Two further entries stand for the special checks of
 * ignoring the trace and of expecting no call.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.model.common.api.TestStep;

import java.util.List;

public interface TDBCalltraceProvider extends TDBProvider
{						  
	public TestStep getTestStep();
	
	public List<IDBFunction> getAvailableFunctions();
	
	public List<TDBCalltraceEntry> getTraceableFunctions();

////////////////////////////////////////////////////////////////////////////////	
// Expected
////////////////////////////////////////////////////////////////////////////////			
	public List<TDBCalltraceEntry> getExpectedCalltrace();

	public void setExpectedCalltrace(List<TDBCalltraceEntry> trace);

////////////////////////////////////////////////////////////////////////////////	
// Actual
////////////////////////////////////////////////////////////////////////////////			
	/**
	 * @brief Returns the actual calltrace
	 */
	public List<TDBCalltraceEntry> getActualCalltrace();

	public void clearActualCalltrace();

////////////////////////////////////////////////////////////////////////////////	
// Special calltrace checks
////////////////////////////////////////////////////////////////////////////////		
	public TDBCalltraceEntry getIgnoreCallTrace();

	public TDBCalltraceEntry getNoCallExpected();	
}
