/*
 * Declares one call-trace entry: its function, name and id, a State, and a settable call count,
 * plus a clone method returning another entry.
 */
package com.obbebex.tessy.tdb.api;

import com.obbebex.tessy.idb.api.IDBFunction;

public interface TDBCalltraceEntry
{
	public enum State
	{
		OK,
		NOT_TRACEABLE,
		NOT_CALLED,
		NOT_FOUND
	};
	
	public IDBFunction getFunction();
	
	public String getFunctionName();

	public State getState();

	public int getFunctionId();

	public int getCount();

	public void setCount(int count);
	
	public TDBCalltraceEntry clone();
}
