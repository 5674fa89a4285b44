package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.tdb.api.TDBCalltraceEntry;

/**
 * 
 * This class is used to store one element of an API function 
 * calltrace (TDBExecutionpath).
 *
 */
public class TDBCalltraceEntryImpl 
	implements 
		TDBCalltraceEntry 
{
	/** 
	 * The id of the function represented by this entry.
	 * The function may have been changed or it no longer exists, 
	 * therefore we store the function id value.
	 */
	private final int fId;
	/**
	 * A function must at the moment exist in the actual interface db.
	 * If it has been removed, then fFunction is null and we store the id, too.
	 */
	private final IDBFunction fFunction;
	/**
	 * The number of calls (not too important, easy to concatenate in lists)
	 */
	int fCount;
	/*
	 * The state of this calltrace, e.g. if the function is invalid or has been
	 * removed. 
	 */
	State fState;

	/**
	 * @param function
	 */
	TDBCalltraceEntryImpl(IDBFunction function)
	{
		// Throws NullPointerException if function is null; the id constructor covers entries whose
		// function no longer exists.
		fFunction = function;
		fId = fFunction.getId();
		// State stays null with this constructor; only the other constructors set it.
		fCount = 1;
	}

	/**
	 * @param function
	 * @param count
	 * @param state
	 */
	TDBCalltraceEntryImpl(IDBFunction function, int count, State state)
	{
		fFunction = function;
		fId = fFunction.getId();
		fCount = count;
		fState = state;
	}

	/**
	 * @param id
	 * @param count
	 * @param state
	 */
	TDBCalltraceEntryImpl(int id, int count, State state)
	{
		// Used when the function no longer exists; getFunctionName then falls back to the id.
		fFunction = null;
		fId = id;
		fCount = count;
		fState = state;
	}

	/**
	 * @return The id of the function represented by this entry.
	 */
	public int getFunctionId()
	{
		return fId;
	}

	/**
	 * @return the function represented by this entry or null if it no longer exists.
	 */
	public IDBFunction getFunction()
	{
		return fFunction;
	}

	/**
	 * @return The number of calls (not too important, easy to concatenate in lists)
	 */
	public int getCount()
	{
		return fCount;
	}

	/**
	 * @return The name of the corresponding function, or if it no longer 
	 * exists a string containing the id.
	 */
	public String getFunctionName()
	{
		if (fFunction == null)
		{
			return String.format("Function with id %d", fId);
		}
		else
		{
			return fFunction.getName();
		}
	}

	/**
	 * @return The state of this calltrace, e.g. if the function is invalid or has been
	 * removed.
	 */
	public State getState()
	{
		return fState;
	}

	/**
	 * @param count The current number of calls
	 */
	public void setCount(int count)
	{
		fCount = count;
	}

	/**
	 * @return A clone of this entry
	 */
	public TDBCalltraceEntry clone()
	{
		return new TDBCalltraceEntryImpl(this);
	}
	
	/**
	 * Copy this entry ...
	 * @param other The object to clone
	 */
	private TDBCalltraceEntryImpl(TDBCalltraceEntryImpl other)
	{
		fFunction = other.fFunction;
		fId = other.fId;
		fState = other.fState;
		// A clone stands for one call; callers that keep the count set it after cloning.
		fCount = 1;
	}
}
