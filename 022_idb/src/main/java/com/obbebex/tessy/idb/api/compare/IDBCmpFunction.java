package com.obbebex.tessy.idb.api.compare;

import com.obbebex.tessy.idb.api.IDBFunction;

import java.util.Map;
import java.util.UUID;

/**
 * A new function paired with its old counterpart; assignTestObject sets the reference that every
 * other assignment here is resolved against.
 */
public interface IDBCmpFunction extends IDBFunction, IDBCmpObject{

	/**
	 * Assign Test Object on function. That is the reference for all IFunction assignments. 
	 * @param function
	 */
	public abstract void assignTestObject(IDBFunction function);

	/**
	 * Old Function assigned to this new Function. 
	 * @return
	 */
	public abstract IDBFunction getAssigned();
	
	/**
	 * Compares this function against the given old one and returns a single result value.
	 */
	public abstract IDBCmpResult compare(IDBFunction oldFunction);
	
	public abstract void setCmpState(IDBCmpState cmpState);
	
	public abstract void setCmpId(UUID uuid);

	/** 
	 * auto assign for comparison and tests. IdenticalName based. ATTENTION !!! Doesn't check external function ignore. 
	 */
	public abstract void autoAssign();
	
	/** 
	 * auto assign for comparison and tests. IdenticalName based. ATTENTION !!! Doesn't check external function ignore. 
	 */
	public abstract void autoAssign(boolean skipScalarAndDelete);
	
	/**
	 * Autoassign parameters based on name (+ assigned return value).
	 */
	public abstract void autoAssignParameter();

	/**
	 * Integer-to-integer pairing produced by the assign steps; keys and values are whatever ids
	 * the implementation uses.
	 */
	public abstract Map<Integer, Integer> getAssignments();
	
	public abstract void assignCalledFunction(IDBCmpFunction cmpFunctionCaller, IDBFunction functionCalled);	
	
	public abstract Map<Integer, Integer> getFunctionIdTable();
	
	/**
	 * @return the mode in which the function was assigned 
	 */
	public abstract IDBAssignMode getAssignMode();

	public boolean isComplete();

	public abstract boolean TDBCPCalled();
}
